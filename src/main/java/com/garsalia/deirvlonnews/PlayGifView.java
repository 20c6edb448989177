/*
 * Plays an animated image decoded as an android.graphics.Movie, sized and scaled from the display.
 * setImageResource or setMovieData supplies the movie and requests a new layout. onMeasure then
 * sizes the view from the display width. onDraw draws the frame for the elapsed time and
 * invalidates itself, so frames keep coming while a movie is set. startTime and currentPosition
 * carry the playback clock between draws.
 */
package com.garsalia.deirvlonnews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public
class PlayGifView
      extends View {
    public int  resourceId;
    public Movie movie;
    /**
     * A value of 0 means playback has not started; the first onDraw sets it.
     */
    public long startTime           = 0;
    public int  currentPosition     = 0;

    @SuppressLint("NewApi")
    public
    PlayGifView ( Context context, AttributeSet attrs ) {
        super( context, attrs );

        // Disable hardware acceleration
        setLayerType( View.LAYER_TYPE_SOFTWARE, null );
    }

    @Override
    public
    void onDraw ( Canvas canvas ) {

        if ( movie != null ) {
            long now = SystemClock.uptimeMillis();

            // Set up variables for animation.
            if ( startTime == 0 ) {
                startTime = now;
            }

            int duration = movie.duration();

            // A zero duration would make the modulo below throw, so 1000 ms is used instead.
            if ( duration == 0 ) {
                duration = 1000;
            }

            // Example: with a duration of 2000 ms and 4500 ms elapsed, the frame at 500 ms is
            // drawn, which makes playback loop.
            currentPosition = ( int ) ( ( now - startTime ) % duration );

            // Get display dimensions
            Display      display = ( (Activity)getContext() ).getWindowManager().getDefaultDisplay();
            Point        size    = new Point();

            display.getSize( size );

            // Scale to fill the canvas

            float canvasToDisplayRatio = Math.max( ( ( float ) canvas.getHeight() / ( float ) movie.height() ),
                                                   ( ( float ) canvas.getWidth()  / ( float ) movie.width() ) );

            canvas.save();
            canvas.scale( canvasToDisplayRatio, canvasToDisplayRatio );

            // Center horizontal
            canvas.translate( ( ( size.x / canvasToDisplayRatio ) - movie.width() ) / 2.0f, 0 );

            movie.setTime( currentPosition );
            movie.draw( canvas, 0, 0 );
            canvas.restore();

            this.invalidate();
        }
    }

    @Override
    public
    void onMeasure ( int widthMeasureSpec, int heightMeasureSpec ) {
        if ( movie != null ) {
            // The longer side maps to the display width, and the measure specs are not consulted.
            // For example, on a 1080-wide display a 400x200 movie measures 1080x540 and a 200x400
            // movie measures 540x1080.
            int maxDimension = ( movie.height() > movie.width() ? movie.height() : movie.width() );

            Display      display = ( (Activity)getContext() ).getWindowManager().getDefaultDisplay();
            Point        size    = new Point();
            display.getSize( size );
            float xScale = size.x;

            float imageWidthScaled = ( movie.width()  / ( float ) maxDimension * xScale );
            float imageHeightScaled = ( movie.height() / ( float ) maxDimension * xScale );

            setMeasuredDimension( ( ( int ) imageWidthScaled ), ( ( int ) imageHeightScaled ) );
        }
        else {
            // Modify as you please when movie == null.
            setMeasuredDimension( this.getSuggestedMinimumWidth(),
                                  this.getSuggestedMinimumHeight() );
        }
    }

    public
    void setImageResource ( int resId ) {
        this.resourceId = resId;
        InputStream stream = getResources().openRawResource( resourceId );
        // decodeStream returns null when the data cannot be decoded. The view then takes its
        // suggested minimum size and draws nothing.
        movie = Movie.decodeStream ( stream );
        try {
            stream.close();
        }
        catch ( IOException e ) {
        }

        // requestLayout reruns onMeasure so the view takes the new movie's size.
        requestLayout();
    }

    public
    void setMovieData ( Movie movie ) {
        this.movie = movie;

        requestLayout();
    }
}
