package ch.beldador.et.lib.dialog;

/**
 * The edition the program runs as; the start sets the current one.
 */
public class Edition {
    /** The edition of this run; null before the start has set it. */
    public static Edition current;

    public final boolean pro;
    public final boolean trial;

    public Edition(boolean pro, boolean trial) {
        this.pro = pro;
        this.trial = trial;
    }
}
