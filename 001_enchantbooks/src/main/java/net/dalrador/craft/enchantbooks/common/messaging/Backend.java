package net.dalrador.craft.enchantbooks.common.messaging;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * The queue matches destinations as exact strings against getSupportedDestinations. The first
 * registered backend that lists one handles it.
 */
public interface Backend {
  /** Human-friendly backend name, e.g. "discord" */
  String getName();

  /** Whether this backend is currently enabled/configured */
  boolean isEnabled();

  /** Set of supported destination prefixed strings, e.g. "discord:default" */
  Set<String> getSupportedDestinations();

  /** Attempt to send a message to the given destination using this backend. */
  CompletableFuture<Boolean> sendMessage(String destination, Message message);

  /** Optional per-backend rate-limit status for the given destination. */
  RateLimitStatus getRateLimitStatus(String destination);
}
