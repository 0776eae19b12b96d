package com.elnonex.monkey.androapp2020;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Un ImageView que ajusta su medida a la relacion de aspecto de su drawable.
 * Los flags del atributo driver indican si se parte del ancho, del alto o de
 * ambos. Opcionalmente el tamano se limita a una fraccion del tamano de una
 * view ancestro (por defecto 1:1).
 */
public class AspectRatioImageView extends ImageView {

    /** Fraccion del ancho de la view relativa **/
    private final double widthRatio;
    /** Fraccion del alto de la view relativa **/
    private final double heightRatio;

    /** Verdadero si el ancho se calcula a partir del alto */
    private final boolean heightDriven;
    /** Verdadero si el alto se calcula a partir del ancho */
    private final boolean widthDriven;

    /**
     * ID de la view ancestro que limita el tamano, -1 si no se especifico.
     */
    private final int relativeToId;

    // /CONSTRUCTORES
    /***************************************************************************************************************************************************
     * Crea un AspectRatioImageView con los atributos dados.
     * 
     * @param context
     * @param attrs 
     ***************************************************************************************************************************************************/
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /***************************************************************************************************************************************************
     * Crea un AspectRatioImageView con los atributos y el estilo dados.
     * 
     * @param context
     * @param attrs
     * @param defStyleAttr
     ***************************************************************************************************************************************************/
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // Bit 1 makes the view width-driven and bit 2 height-driven. A mask of 3 sets both; 0 sets
        // neither and leaves plain ImageView measuring.
        widthDriven = ((a.getInt(R.styleable.AspectRatioImageView_driver, 0) & 1) == 1);
        heightDriven = ((a.getInt(R.styleable.AspectRatioImageView_driver, 0) & 2) == 2);
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycle only after the last read; a recycled TypedArray must not be read again.
        a.recycle();
    }

    /***************************************************************************************************************************************************
     * {@inheritDoc}
     * 
     * @see android.widget.ImageView#onMeasure(int, int)
     ***************************************************************************************************************************************************/
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Measures from the spec sizes minus padding, narrows them to the ancestor limit if one is
        // set, then forces an EXACTLY size on the driven side or sides. With no drawable, or when
        // a needed intrinsic size is not positive, default measuring applies.
        double destWidth, destHeight;
        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();
        destWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        destHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // Si se establecio un relativeToId, limitar el tamano a una fraccion del de la view relativa
        if (relativeToId != -1) {
            ViewParent parent = getParent();
            View relativeTo = parent instanceof View ? (View) parent : null;
            // Walks up from the direct parent and stops at the first ancestor with that id. If
            // none matches, no limit is applied.
            while (relativeTo != null) {
                if (relativeTo.getId() == relativeToId) {
                    ViewGroup.LayoutParams params = relativeTo.getLayoutParams();
                    if (params != null) {
                        // A fixed layout width wins. MATCH_PARENT, WRAP_CONTENT or 0 fall back to
                        // the measured width, which is 0 before the ancestor has been measured.
                        double w = params.width > 0 ? params.width : relativeTo.getMeasuredWidth();
                        // The ratio is applied to the ancestor size and the padding is taken off
                        // afterwards: 400 px * 0.5 - 20 px padding = 180.
                        double testDestWidth = (w * widthRatio - paddingX);
                        double testDestHeight;
                        if (params.height > 0) testDestHeight = params.height * heightRatio - paddingY;
                        else testDestHeight = relativeTo.getMeasuredHeight() * heightRatio - paddingY;
                        // The limit only shrinks the size. A non-positive result, e.g. from an
                        // unmeasured ancestor, is ignored.
                        if (testDestWidth > 0.0 && destWidth > testDestWidth) destWidth = testDestWidth;
                        if (testDestHeight > 0 && destHeight > testDestHeight) destHeight = testDestHeight;
                    }
                    break;
                }
                parent = relativeTo.getParent();
                relativeTo = parent instanceof View ? (View) parent : null;
            }
        }
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (widthDriven) {
                if (heightDriven) {
                    final double intrinsicWidth = drawable.getIntrinsicWidth();
                    final double intrinsicHeight = drawable.getIntrinsicHeight();
                    if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                        // The smaller scale keeps the image inside both bounds. A 300x400 area and
                        // a 100x200 image give scales 3 and 2, so the view is 200x400 plus
                        // padding. Adding 0.5 before the int cast rounds to the nearest pixel.
                        final double targetScale = Math.min(Math.abs(destWidth / intrinsicWidth),
                                Math.abs(destHeight / intrinsicHeight));
                        // Fit to both
                        super.onMeasure(
                                MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * targetScale + 0.5) + paddingX,
                                        MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * targetScale + 0.5) + paddingY,
                                        MeasureSpec.EXACTLY));
                        return;
                    }
                } else {
                    final double intrinsicWidth = drawable.getIntrinsicWidth();
                    // Drawables without an intrinsic size report -1, as a ColorDrawable does, and
                    // fall through to default measuring.
                    if (intrinsicWidth > 0.0) {
                        final double intrinsicHeight = drawable.getIntrinsicHeight();
                        final double w = destWidth;
                        // Height follows the image aspect: a 300 px width and a 100x50 image give
                        // 150 px. The incoming width spec is passed on unchanged.
                        final double h = intrinsicHeight * w / intrinsicWidth;
                        // Fit to width
                        super.onMeasure(widthMeasureSpec,
                                MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingY, MeasureSpec.EXACTLY));
                        return;
                    }
                }
            } else if (heightDriven) {
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0) {
                    final double intrinsicWidth = drawable.getIntrinsicWidth();
                    final double h = destHeight;
                    // Width follows the image aspect: a 200 px height and a 100x50 image give 400
                    // px. The height spec passes through unchanged.
                    final double w = intrinsicWidth * h / intrinsicHeight;
                    // Fit to height
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingX, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        // Reached when there is no drawable or the needed intrinsic size is not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
