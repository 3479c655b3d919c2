/*
 * An identity mapping: localize returns the same string object it was given.
 */
package wargame;

/**
 * The game ships its text in English only, so a string translates to itself.
 */
public class Localizer {
    public String localize(String english) {
        return english;
    }
}
