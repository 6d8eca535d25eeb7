/*
 * start() seeds PIECE_COUNT pieces with random positions, speeds, sizes and colours, and a linear
 * ValueAnimator drives one shared progress value from 0 to 1. Each update invalidates, and onDraw
 * places every piece as a function of its seed and that progress, so nothing per piece changes
 * between frames. A listener attached to each run clears and hides the view when the run ends
 * normally. onDetachedFromWindow stops the run and drops the pieces.
 */
package meltetor.ework.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Full-size overlay that drops coloured confetti pieces from the top once per start(). The
 * animation lasts DURATION_MS; at the end the pieces are cleared and the view hides itself
 * (GONE) until the next start().
 */
public class ConfettiView extends View {

    private static final long DURATION_MS = 2800;
    private static final int PIECE_COUNT = 80;
    private static final int[] COLORS = {
            Color.parseColor("#F44336"),
            Color.parseColor("#FF9800"),
            Color.parseColor("#FFEB3B"),
            Color.parseColor("#4CAF50"),
            Color.parseColor("#2196F3"),
            Color.parseColor("#9C27B0"),
            Color.parseColor("#E91E63")
    };

    /** One piece; positions are fractions of the view's width and height. */
    private static class Piece {
        float x, y, fall, drift, size, rotation, spin;
        int color;
    }

    private final List<Piece> pieces = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    /**
     * Screen density, used to turn piece sizes from dp into pixels.
     */
    private final float density;
    private ValueAnimator animator;
    /**
     * Animation position from 0 to 1; the animator writes it and onDraw reads it.
     */
    private float progress;

    public ConfettiView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    /** Starts (or restarts) the burst and makes the view visible. */
    public void start() {
        // Cancelling marks the old run as cancelled, so its end handler does not hide the view.
        if (animator != null) animator.cancel();
        pieces.clear();
        for (int i = 0; i < PIECE_COUNT; i++) {
            Piece p = new Piece();
            p.x = random.nextFloat();
            // Pieces start above the top edge, between 5% and 35% of the height up, so they enter
            // one after another.
            p.y = -0.05f - random.nextFloat() * 0.3f;
            // Over the full run a piece falls 1.1 to 1.7 view heights and drifts up to 0.15 of the
            // width either way; for example, y = -0.2 with fall 1.4 ends at 1.2, below the bottom
            // edge.
            p.fall = 1.1f + random.nextFloat() * 0.6f;
            p.drift = (random.nextFloat() - 0.5f) * 0.3f;
            // 6 to 12 dp, since nextInt(7) yields 0 to 6.
            p.size = (6 + random.nextInt(7)) * density;
            p.rotation = random.nextFloat() * 360f;
            // Total turn over the run stays within ±360 degrees.
            p.spin = (random.nextFloat() - 0.5f) * 720f;
            p.color = COLORS[random.nextInt(COLORS.length)];
            pieces.add(p);
        }
        progress = 0f;
        setVisibility(VISIBLE);

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // One flag per run, since each start() adds a fresh listener to a fresh animator.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The animator still calls onAnimationEnd after a cancel; the flag keeps a
                // cancelled run from hiding the view, and start() and onDetachedFromWindow do
                // their own clean-up.
                if (cancelled) return;
                pieces.clear();
                setVisibility(GONE);
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pieces.isEmpty()) return;
        int w = getWidth();
        int h = getHeight();
        // Pieces fade out over the last fifth of the animation.
        int alpha = progress < 0.8f ? 255 : (int) (255 * (1f - progress) / 0.2f);
        for (Piece p : pieces) {
            float cx = (p.x + p.drift * progress) * w;
            float cy = (p.y + p.fall * progress) * h;
            // A piece more than its own size outside the view is not drawn; one still above the
            // top early in the run appears once it falls in.
            if (cy < -p.size || cy > h + p.size) continue;
            paint.setColor(p.color);
            // At progress 0.9 the alpha is 255 * 0.1 / 0.2 = 127; the clamp keeps rounding inside
            // 0 to 255.
            paint.setAlpha(Math.max(0, Math.min(255, alpha)));
            canvas.save();
            canvas.translate(cx, cy);
            canvas.rotate(p.rotation + p.spin * progress);
            // A rectangle as wide as size and half as tall, centred on the translated and rotated
            // origin.
            canvas.drawRect(-p.size / 2f, -p.size / 4f, p.size / 2f, p.size / 4f, paint);
            canvas.restore();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping the animator here stops further invalidate calls on a detached view.
        if (animator != null) animator.cancel();
        pieces.clear();
        super.onDetachedFromWindow();
    }
}
