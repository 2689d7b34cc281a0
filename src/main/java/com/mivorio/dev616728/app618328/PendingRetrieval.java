package com.mivorio.dev616728.app618328;

/**
 * A retrieval a screen has asked of the cache service; it ends with the service's connection.
 */
final class PendingRetrieval {
}
