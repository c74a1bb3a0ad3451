// Stand-in for the Locale/Tasker plug-in interface's constants, which no registry serves:
// only the extra names that the plug-in's edit screen hands back.
package com.twofortyfouram.locale;

public final class Intent {
    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    public static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
}
