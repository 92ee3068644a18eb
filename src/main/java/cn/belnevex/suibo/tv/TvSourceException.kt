/*
 * Wraps a source diagnostic in an IOException whose message is the diagnostic's reason.
 */
package cn.belnevex.suibo.tv

import java.io.IOException

class TvSourceException(val diagnostic: TvSourceDiagnostic, cause: Throwable? = null) : IOException(diagnostic.reason, cause)
