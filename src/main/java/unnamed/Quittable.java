/*
 * Callback through which the menu asks its owner to end the application.
 */
package unnamed;

public interface Quittable {
	public abstract void quit();
}
