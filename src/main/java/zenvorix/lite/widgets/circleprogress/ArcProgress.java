package zenvorix.lite.widgets.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An open arc whose covered part shows the progress in percent, with the percent in the middle
 * and a line of text under it.
 */
public class ArcProgress extends View {
    private static final float ARC_ANGLE = 270f;
    private static final float START_ANGLE = 135f;

    private final Paint m_arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF m_rect = new RectF();
    private int m_nProgress = 0;
    private float m_fTextSize = 40f;
    private String m_sBottomText = "";
    private float m_fBottomTextSize = 20f;

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_arcPaint.setStyle(Paint.Style.STROKE);
        m_arcPaint.setStrokeCap(Paint.Cap.ROUND);
        m_textPaint.setTextAlign(Paint.Align.CENTER);
        m_textPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
    }

    public void setProgress(int nProgress) {
        m_nProgress = nProgress;
        invalidate();
    }

    public void setTextSize(float fTextSize) {
        m_fTextSize = fTextSize;
        invalidate();
    }

    public void setBottomText(String sBottomText) {
        m_sBottomText = sBottomText;
        invalidate();
    }

    public void setBottomTextSize(float fBottomTextSize) {
        m_fBottomTextSize = fBottomTextSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float fStroke = Math.min(getWidth(), getHeight()) / 12f;
        m_arcPaint.setStrokeWidth(fStroke);
        m_rect.set(fStroke, fStroke, getWidth() - fStroke, getHeight() - fStroke);

        m_arcPaint.setColor(Color.rgb(0xCF, 0xD8, 0xDC));
        canvas.drawArc(m_rect, START_ANGLE, ARC_ANGLE, false, m_arcPaint);
        m_arcPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        canvas.drawArc(m_rect, START_ANGLE, ARC_ANGLE * Math.max(0, Math.min(m_nProgress, 100)) / 100f, false, m_arcPaint);

        m_textPaint.setTextSize(m_fTextSize);
        canvas.drawText(m_nProgress + "%", getWidth() / 2f, getHeight() / 2f + m_fTextSize / 3f, m_textPaint);
        m_textPaint.setTextSize(m_fBottomTextSize);
        canvas.drawText(m_sBottomText, getWidth() / 2f, getHeight() - fStroke, m_textPaint);
    }
}
