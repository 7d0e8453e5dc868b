/*
 * Turns this app's resource names into ids and loads drawables, all through one static Context
 * that init must supply before any other call. Name lookups go through Resources.getIdentifier
 * with a fixed resource type and the context's package. Styleable arrays and indexes, which
 * getIdentifier does not return, are read by reflection from the generated R$styleable class. The
 * two getDrawable overloads pick the drawable API by platform level and return null on any
 * failure.
 */
package com.zentevan.gamble.box.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import java.lang.reflect.Field;

public class ResourceUtil {

    /**
     * Static and shared by every method; it stays null until init is called.
     */
    private static Context mContext = null;

    public static void init(Context context){
        mContext=context;
    }

    private ResourceUtil(){}

    private static volatile ResourceUtil _instance = null;
    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the lock ensures the constructor runs only once.
     */
    public static ResourceUtil getInstance(){
        if(_instance == null){
            synchronized(ResourceUtil.class){
                if(_instance == null){
                    _instance = new ResourceUtil();
                }
            }
        }
        return _instance;
    }

    public int getResIDByName(String name){
        // getIdentifier returns 0 for an unknown name, so each of these lookups yields 0 instead
        // of throwing.
        return mContext.getResources().getIdentifier(name, "id", mContext.getPackageName());
    }

    public int getResStringByName(String name){
        return mContext.getResources().getIdentifier(name, "string", mContext.getPackageName());
    }

    public int getResLayoutByName(String name){
        return mContext.getResources().getIdentifier(name, "layout", mContext.getPackageName());
    }

    /**
     * A layout's id is the same for every folder; its layout-land version is picked when the
     * screen is in landscape.
     */
    public int getResLayoutForLandscapeByName(String name){
        return mContext.getResources().getIdentifier(name, "layout", mContext.getPackageName());
    }

    public int getResDrawableByName(String name){
        return mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
    }

    public int getResColorByName(String name){
        return mContext.getResources().getIdentifier(name, "color", mContext.getPackageName());
    }

    public int getResAttrByName(String name){
        return mContext.getResources().getIdentifier(name, "attr", mContext.getPackageName());
    }

    public int getResStyleByName(String name){
        return mContext.getResources().getIdentifier(name, "style", mContext.getPackageName());
    }

    public int getResAnimByName(String name){
        return mContext.getResources().getIdentifier(name, "anim", mContext.getPackageName());
    }

    public int getResArrayByName(String name){
        return mContext.getResources().getIdentifier(name, "array", mContext.getPackageName());
    }

    public int getResDimenByName(String name){
        return mContext.getResources().getIdentifier(name, "dimen", mContext.getPackageName());
    }

    /**
     * Styleable arrays are static int[] fields of R$styleable, read with get(null). Returns null
     * when init was not called, or when the class or field is missing or is not an int[], and logs
     * the exception.
     */
    public final int[] getStyleableIntArray(String name){
        try{
            if(mContext == null){
                return null;
            }else{
                Field f = Class.forName(mContext.getPackageName() + ".R$styleable").getDeclaredField(name);
                return (int[])f.get(null);
            }
        }catch(Exception e){
            LogUtil.exception(e);
            return null;
        }
    }

    /**
     * An attribute's index within its styleable array is a static int field, and the Integer cast
     * unboxes it; returns 0 when init was not called or the lookup fails.
     */
    public final int getStyleableIntArrayIndex(String name){
        try{
            if(mContext == null){
                return 0;
            }else{
                Field f =
                        Class.forName(mContext.getPackageName() + ".R$styleable").getDeclaredField(name);
                return (Integer)f.get(null);
            }
        }catch(Exception e){
            LogUtil.exception(e);
            return 0;
        }
    }

    /**
     * Scratch value reused by the oldest-platform branch of both getDrawable overloads; the class
     * lock stops two threads from filling it at once.
     */
    TypedValue sTempValue = null;
    public Drawable getDrawable(String drawableName) {

        // A name with no drawable resolves to id 0, so loading throws, the catch prints the stack
        // trace, and null is returned.
        Drawable drawable = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // From Lollipop on, Context.getDrawable is used, which styles the drawable with
                // the context's theme.
                drawable = mContext.getDrawable(ResourceUtil.getInstance().getResDrawableByName(drawableName));

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                drawable = mContext.getResources().getDrawable(ResourceUtil.getInstance().getResDrawableByName(drawableName));

            } else {

                final int resId;
                synchronized (ResourceUtil.class) {
                    if (sTempValue == null) {
                        sTempValue = new TypedValue();
                    }
                    // With resolveRefs set to true, a resource that points to another one is
                    // followed, so resourceId holds the final drawable's id before it is loaded
                    // outside the lock.
                    mContext.getResources().getValue(ResourceUtil.getInstance().getResDrawableByName(drawableName), sTempValue, true);
                    resId = sTempValue.resourceId;
                }
                drawable = mContext.getResources().getDrawable(resId);
            }
        } catch (Exception e) {
            // in case of not finding resource or other errors
            e.printStackTrace();
        }
        return drawable;
    }



    /**
     * Uses the same three platform branches as the by-name overload, for an id the caller already
     * has; an invalid id also ends in null.
     */
    public Drawable getDrawable(int drawableResId) {

        Drawable drawable = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                drawable = mContext.getDrawable(drawableResId);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                drawable = mContext.getResources().getDrawable(drawableResId);

            } else {

                final int resId;
                synchronized (ResourceUtil.class) {
                    if (sTempValue == null) {
                        sTempValue = new TypedValue();
                    }
                    mContext.getResources().getValue(drawableResId, sTempValue, true);
                    resId = sTempValue.resourceId;
                }
                drawable = mContext.getResources().getDrawable(resId);
            }
        } catch (Exception e) {
            // in case of not finding resource or other errors
            e.printStackTrace();
        }
        return drawable;
    }

}
