/*
 * Restyles a search field with black text, a search icon inside its hint and a custom cursor
 * drawable. The hint and cursor steps share one try block, so the first failure skips every later
 * step.
 */
package com.quaravex.android.app.music.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.quaravex.android.app.music.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ActionBarUtil {

  public static void customizeActionBar( final Context context, EditText mEditText, Toolbar mToolbar ) {

    mEditText.setTextColor( context.getResources().getColor( R.color.black ) );

    // set the search hint icon and the cursor
    try {
      Class<?> clazz = Class.forName( "android.support.v7.widget.SearchView$SearchAutoComplete" );
      SpannableStringBuilder stopHint = new SpannableStringBuilder( "   " );
      // Needs a hint of at least two characters: the first two are dropped and three spaces put in
      // front, so a shorter or null hint ends in the catch.
      stopHint.append( mEditText.getHint().subSequence( 2, mEditText.getHint().length() ) );

      // Add the icon as an spannable

      Drawable searchIcon = context.getResources().getDrawable( R.drawable.search_icon );
      searchIcon.mutate();
      Method getTextSize = clazz.getMethod( "getTextSize" );
      // Text size in pixels, truncated, so 42.7 gives a 42 by 42 icon.
      int textSize = (int) ((Float) getTextSize.invoke( mEditText )).doubleValue();
      searchIcon.setBounds( 0, 0, textSize, textSize );

      // Span 1 to 2 is the middle space, leaving one space on each side of the icon.
      stopHint.setSpan( new ImageSpan( searchIcon ), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

      // Update the hint
      clazz.getMethod( "setHint", CharSequence.class ).invoke( mEditText, stopHint );

      Field mCursorDrawableField = TextView.class.getDeclaredField( "mCursorDrawableRes" );
      mCursorDrawableField.setAccessible( true );
      mCursorDrawableField.set( mEditText, R.drawable.cursor );

    }
    catch ( Exception e ) {
      // reflection failures leave the default look in place
    }
  }

}
