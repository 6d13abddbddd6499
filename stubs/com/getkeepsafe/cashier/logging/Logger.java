// Stand-in for the in-app billing library, which can't be had here. Where the billing code writes
// its log lines.
package com.getkeepsafe.cashier.logging;

public interface Logger {
    void i(String tag, String message);

    void w(String tag, String message);

    void e(String tag, String message);
}
