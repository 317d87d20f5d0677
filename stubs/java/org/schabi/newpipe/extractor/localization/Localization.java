/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): the language that
 * NewPipe.init is given.
 */
package org.schabi.newpipe.extractor.localization;

public class Localization {
    public Localization(String languageCode, String countryCode) {
    }
}
