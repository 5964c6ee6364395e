package com.bravinor.log

/**
 * Log levels reported to the host's listener. The page names them in bluLog, e.g. "ERROR".
 */
enum class BluLogType {
    DEBUG,
    INFO,
    WARNING,
    ERROR
}
