// Stand-in for the system print service behind android.print.PrintManager, which is not there under
// Robolectric: print() keeps the job's name and adapter; the test then does the print framework's part
// (onLayout, onWrite).
package com.dortatix.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    public String jobName;
    public PrintDocumentAdapter adapter;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobName = printJobName;
        adapter = documentAdapter;
        // Returns null, where the platform normally returns a PrintJob.
        return null;
    }
}
