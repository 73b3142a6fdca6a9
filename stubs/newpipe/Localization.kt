// Stand-in for NewPipe Extractor's localization package: what App builds.
package org.schabi.newpipe.extractor.localization

class Localization(val languageCode: String, val countryCode: String)

class ContentCountry(val countryCode: String)
