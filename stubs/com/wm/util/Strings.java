// Stand-in for the host server's API: the same string helpers under their older name.
package com.wm.util;

public class Strings extends com.wm.util.text.Strings {
}
