package solid.ren.skinlibrary.base;

import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for the base activity of the outside skin library (not served by any registry):
 * a plain FragmentActivity, nothing more. Skinning is left to XNThemeManager.
 */
public class SkinBaseActivity extends FragmentActivity {
}
