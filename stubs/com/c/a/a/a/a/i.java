// Stand-in for Advanced RecyclerView's ItemDraggableRange (obfuscated com.c.a.a.a.a.i); the app
// only returns null (no limit), so it has no members.
package com.c.a.a.a.a;

public class i {
}
