package androidx.test.ext.junit.ktx;

public final class R {
  private R() {
  }

  public static final class id {
    public final static int view_tree_lifecycle_owner = 0x7f0901cf;

    private id() {
    }
  }

  public static final class style {
    public final static int WhiteBackgroundDialogTheme = 0x7f1202ed;

    public final static int WhiteBackgroundTheme = 0x7f1202ee;

    private style() {
    }
  }
}
