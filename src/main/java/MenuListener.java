/** Listener type that menus accept and store; nothing calls it. */
public interface MenuListener {
}
