/*
 * Implemented by the menu, whose start shows it and begins its timer.
 */
package unnamed;

public interface Startable {
	public abstract void start();
}
