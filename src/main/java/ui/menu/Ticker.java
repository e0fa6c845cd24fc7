package ui.menu;

/**
 * A time source that can be advanced by calling tick.
 */
public interface Ticker {
    public long getTimeMillis();

    public void tick();
}
