package com.milatro.softphone.common;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Has no overrides, so Glide runs with its default configuration.
 */
public class MGlideModule extends AppGlideModule {
}
