/*
 * Pairs an ImageView with a flags value starting at 0; each constructor call also overwrites the
 * static context shared by all instances.
 */
package com.zaltenor.jamalert.service;

import android.content.Context;
import android.widget.ImageView;

public final class ImageViewHolder
{
  static Context appContext;
  private int flags;
  private ImageView imageView;
  
  public ImageViewHolder(Context context, ImageView imageView)
  {
    appContext = context;
    this.imageView = imageView;
    this.flags = 0;
  }
}
