package unnamed;

/**
 * Stand-in for the purchase service's event panel, which the game queues for the service when the
 * planning institute is built while the service is ready. It carries nothing here.
 */
final class EventPanel {
}
