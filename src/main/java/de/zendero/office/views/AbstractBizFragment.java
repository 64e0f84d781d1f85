/*
 * Base for the business fragments. It holds the business view, the secured object name and the
 * lock JSON, which callers inject before the view is built, and it routes commands through the
 * business view. executeCommand runs a subclass's CommandRunnable at once when the fragment is
 * added; otherwise it keeps the command until onStart. Subclasses can also turn on a blurred lower
 * field. A layout listener watches the root view, and a one-shot pre-draw listener copies the
 * background under the lower field, shades and blurs it, and caches the bitmap in this fragment so
 * later layouts with the same geometry reuse it.
 */
package de.zendero.office.views;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import de.zendero.office.R;
import de.zendero.office.util.ImageEffects;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Abstract helper implementation for BIZ-Fragments
 */
public abstract class AbstractBizFragment extends Fragment {

    protected BusinessView businessView;
    protected String soName;
    protected JSONObject jsonLock;
    protected String postponedCommand;
    /**
     * Set together with postponedCommand. Only one command is kept, so a second postponed command
     * replaces the first.
     */
    protected boolean hasPostponedCommand = false;

    /**
     * Left, top, width and height of the root view at the last blur. It starts as zeros, but a
     * null blurredImage forces the first blur anyway.
     */
    private int[] blurViewPositionAndSize = new int[4];
    /**
     * Cached blurred bitmap, shared by every blur listener this fragment creates.
     */
    private Bitmap blurredImage;
    private BlurOnGlobalLayoutListener blurOnGlobalLayoutListener;

    public void setBusinessView(BusinessView businessView) {
        this.businessView = businessView;
    }

    public void setSoName(String soName) {
        this.soName = soName;
    }

    public void setJsonLock(JSONObject jsonLock) {
        this.jsonLock = jsonLock;
    }

    /**
     * Removes the blur listener. API 16 renamed the removal method, so older platforms use the
     * older name.
     */
    @Override
    public void onDestroyView() {
        // unregister blur layout listener
        if (blurOnGlobalLayoutListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getView().getViewTreeObserver().removeOnGlobalLayoutListener(blurOnGlobalLayoutListener);
            } else {
                getView().getViewTreeObserver().removeGlobalOnLayoutListener(blurOnGlobalLayoutListener);
            }
        }
        super.onDestroyView();
    }

    public abstract CommandRunnable getCommandRunnable(String command);

    public abstract void itemClicked(View view);

    /**
     * takes the view and registers a layout listener to make the lower field blurred
     *
     * @param view inflated view of content
     * @return return given view
     */
    protected View activateBlurOnLowerField(View view) {
        // The listener reads a color through getActivity() when it is built, so the fragment must
        // be attached at this point.
        blurOnGlobalLayoutListener = new BlurOnGlobalLayoutListener(view);
        view.getViewTreeObserver().addOnGlobalLayoutListener(blurOnGlobalLayoutListener);
        return view;
    }

    /**
     * Does nothing by default; subclasses override it to refresh their widgets from the business
     * view.
     */
    public void updateView() {
        // update views with dynamic content
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared before the command runs, so a postponed command runs only once even
        // if onStart is called again.
        if (hasPostponedCommand) {
            hasPostponedCommand = false;
            businessView.executeCommandRunnable(getCommandRunnable(postponedCommand));
        }
    }

    public void executeCommand(String command) {
        // Subclass runnables look up buttons through getActivity(), so a command for a fragment
        // that is not yet added is kept for onStart instead of running now.
        if (!isAdded()) {
            System.out.println(this + " was not added, postponing command " + command);
            postponedCommand = command;
            hasPostponedCommand = true;
        } else {
            businessView.executeCommandRunnable(getCommandRunnable(command));
        }
    }

    /**
     * Shared action bar styling: solid blue background, custom layout and no home icon.
     */
    protected void changeActionBar() {
        ActionBar actionBar = businessView.getActionBar();
        actionBar.setBackgroundDrawable(businessView.getResources().getDrawable(R.color.zenderoSolidBlue));
        actionBar.setCustomView(R.layout.actionbar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.show();
    }

    public abstract String getFragmentName();

    /**
     * blurs the background image behind the lower field; the result is cached
     * and reused as long as the view position and size stay the same.
     */
    class BlurOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Shade color drawn over the copied background before it is blurred.
         */
        private final int lowerFieldColor = getActivity().getResources().getColor(R.color.lowerField);
        private View view;
        private View blurView;
        private ImageView blurBackgroundImage;
        private int blurShadeColor;

        public BlurOnGlobalLayoutListener(View view) {
            this.view = view;
        }

        @Override
        public void onGlobalLayout() {
            ImageView bg = (ImageView) view.findViewById(R.id.background_image);
            blurView = view.findViewById(R.id.lowerField);
            // Current geometry of the root view. It is compared with the cached values to decide
            // whether the blur must be rebuilt.
            int[] newBlurViewData = new int[]{view.getLeft(), view.getTop(), view.getMeasuredWidth(), view.getMeasuredHeight()};
            // Example: a rotation changes the width, so the arrays differ and a new blur is
            // scheduled. An unchanged layout just reapplies the cached bitmap.
            if (!Arrays.equals(newBlurViewData, blurViewPositionAndSize) || blurredImage == null) {
                blurViewPositionAndSize = newBlurViewData;
                blurBackgroundImage = bg;
                blurShadeColor = lowerFieldColor;
                // The capture waits until just before the next draw, when the background image has
                // been laid out.
                bg.getViewTreeObserver().addOnPreDrawListener(blurOnPreDrawListener);
            } else {
                setBackgroundImage(blurredImage);
            }
        }

        private ViewTreeObserver.OnPreDrawListener blurOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removed first, so each scheduled pass captures and blurs only once.
                blurBackgroundImage.getViewTreeObserver().removeOnPreDrawListener(this);
                //get background image
                blurBackgroundImage.buildDrawingCache();
                Bitmap bmp = blurBackgroundImage.getDrawingCache();
                blur(bmp, blurView, blurShadeColor);
                // Returning true lets the current frame go on drawing.
                return true;
            }
        };

        private void blur(Bitmap bkg, View view, int shadeColor) {
            //image size
            int measuredWidth = view.getMeasuredWidth();
            int measuredHeight = view.getMeasuredHeight();

            // The overlay has the lower field's size. The negative translate shifts the background
            // so the area at the field's left and top offsets lands at the origin. For example, a
            // 1080x400 field at top 800 takes background rows 800 to 1199.
            Bitmap overlay = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(overlay);
            canvas.translate(-view.getLeft(), -view.getTop());
            canvas.drawBitmap(bkg, 0, 0, null);
            // The shade is drawn over the copied pixels before blurring, so it is blurred together
            // with them.
            canvas.drawColor(shadeColor);
            int radius = 10; //In pixels.
            // The result is cached in the fragment field that the layout listener checks on later
            // layouts.
            blurredImage = ImageEffects.blurImage(getActivity(), overlay, radius);

            setBackgroundImage(blurredImage);
        }

        /**
         * Wraps the bitmap in a drawable using the fragment's resources and sets it as the lower
         * field's background.
         */
        private void setBackgroundImage(Bitmap blurredImage) {
            //overlay the image
            blurView.setBackground(new BitmapDrawable(getResources(), blurredImage));
        }
    }
}
