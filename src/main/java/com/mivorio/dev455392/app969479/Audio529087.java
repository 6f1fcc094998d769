package com.mivorio.dev455392.app969479;

/**
 * A second page running the Audio529109 screen; it differs by class name only (its playlist id
 * and its preferences file).
 */
public class Audio529087 extends Audio529109 {
}
