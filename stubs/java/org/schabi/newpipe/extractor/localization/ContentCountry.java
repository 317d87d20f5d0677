/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): the content
 * country that NewPipe.init is given.
 */
package org.schabi.newpipe.extractor.localization;

public class ContentCountry {
    public ContentCountry(String countryCode) {
    }
}
