package ch.beldador.et.lib.file;

/**
 * The kind of settings that concern searching and opening: the type argument of their settings panels.
 */
public class SearchTarget {
}
