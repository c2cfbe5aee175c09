/*
 * Marks the app's Glide module so Glide's annotation processor can generate the app API.
 */
package com.milatro.softphone.common;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class MGlideModule extends AppGlideModule {
}
