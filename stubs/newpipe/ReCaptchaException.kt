// Stand-in for NewPipe Extractor's exceptions package: what Dl throws on a 429.
package org.schabi.newpipe.extractor.exceptions

class ReCaptchaException(message: String, val url: String) : Exception(message)
