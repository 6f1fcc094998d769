// Stand-in for the ad service's constants: the ad positions.
package com.mivorio.dev455392.app969479;

public final class AdConstants {
	public enum AdPosition { DEFAULT }
}
