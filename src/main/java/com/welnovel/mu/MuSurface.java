package com.welnovel.mu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import org.libsdl.app.SDLSurface;

/** Superfície do SDL com resolução de desenho opcionalmente rebaixada: com
 *  scale abaixo de 1, o holder da Surface é fixado no tamanho reduzido, o
 *  Android escala o buffer até a área do widget e o toque é mapeado de volta
 *  para as coordenadas do buffer. */
public class MuSurface extends SDLSurface {
    private final float scale;
    private int bufW, bufH;

    public MuSurface(Context context, float scale) {
        super(context);
        this.scale = scale;
        // At a scale of 0.999 or more the holder keeps its default size, bufW stays 0, and
        // measuring and touch fall back to SDLSurface.
        if (scale < 0.999f && context instanceof Activity) {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            // The long side becomes the width and the short side the height whatever the current
            // rotation, so the buffer is always landscape. For example, 1080x2400 at 0.5 gives
            // 1200x540, with a floor of 320x240.
            int rw = Math.max(dm.widthPixels, dm.heightPixels);
            int rh = Math.min(dm.widthPixels, dm.heightPixels);
            bufW = Math.max(320, Math.round(rw * scale));
            bufH = Math.max(240, Math.round(rh * scale));
            getHolder().setFixedSize(bufW, bufH);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bufW > 0) {
            // Takes the full size offered, so the reduced buffer is stretched over the whole area.
            setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
                    View.MeasureSpec.getSize(heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    // Converte o toque do tamanho do widget para o tamanho do buffer rebaixado.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (bufW > 0 && getWidth() > 0 && getHeight() > 0) {
            Matrix m = new Matrix();
            // Maps widget coordinates to buffer coordinates, e.g. 1200/2400 = 0.5, so a touch at x
            // 1000 becomes 500.
            m.setScale((float) bufW / getWidth(), (float) bufH / getHeight());
            event.transform(m);
        }
        return super.onTouch(v, event);
    }
}
