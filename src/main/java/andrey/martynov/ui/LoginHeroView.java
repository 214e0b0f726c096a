/*
 * Draws a fixed artwork image over a solid auth background and fades its lower edge into that
 * background. The image is scaled to the view's width and pinned to the top. A vertical gradient
 * then blends the picture into the background around the artwork's end. onSizeChanged rebuilds the
 * image matrix and the fade shader, and onDraw reuses both on every frame.
 */
package andrey.martynov.ui;

import andrey.martynov.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public final class LoginHeroView extends AppCompatImageView {
    private final Paint fade = new Paint();
    public LoginHeroView(Context context, AttributeSet attrs) { super(context, attrs); setImageResource(R.drawable.login_store_route); setScaleType(ScaleType.MATRIX); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    /**
     * Height is kept only when the parent gives an exact size; any other mode measures 0 tall, so
     * the view needs a fixed height from its layout. Width is always taken straight from the spec.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : 0; setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height); }
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float density = getResources().getDisplayMetrics().density;
        float artworkEnd = getResources().getDimension(R.dimen.auth_artwork_space);
        if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0) {
            // Scale comes from width alone, so the image fills the width and may overflow or stop
            // short vertically; a 1000px drawable in a 500px view gives scale 0.5.
            float scale = w / (float) getDrawable().getIntrinsicWidth();
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((w - getDrawable().getIntrinsicWidth() * scale) / 2F, 0F);
            setImageMatrix(matrix);
        }
        // The fade runs from 16dp above artworkEnd (never above 0) to 96dp below it, and CLAMP
        // keeps it clear above and solid below; at density 2 with artworkEnd 300 it spans y=268 to
        // y=492.
        fade.setShader(new LinearGradient(0, Math.max(0, artworkEnd - 16f * density), 0, artworkEnd + 96f * density, Color.TRANSPARENT, getResources().getColor(R.color.auth_background, getContext().getTheme()), Shader.TileMode.CLAMP));
    }
    @Override protected void onDraw(Canvas canvas) {
        // The background is filled first, the image is drawn over it, and the fade is painted over
        // the full view last.
        canvas.drawColor(getResources().getColor(R.color.auth_background, getContext().getTheme()));
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), fade);
    }
}
