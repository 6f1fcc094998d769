// Stand-in for Glide's module options hook (obfuscated name com.bumptech.glide.d.a); no Glide is on the build.
package com.bumptech.glide.d;

public interface a {
	void a(com.bumptech.glide.f_2 builder);
}
