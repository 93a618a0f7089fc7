// Stand-in for the APICloud host's app info passed to module delegates.
package com.uzmap.pkg.uzcore.uzmodule;

public class AppInfo {
}
