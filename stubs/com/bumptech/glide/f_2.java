// Stand-in for Glide's builder (obfuscated name com.bumptech.glide.f_2): only its decode-format field.
package com.bumptech.glide;

public class f_2 {
	public com.bumptech.glide.load.a_2 g;
}
