package com.google.ads;

/**
 * Stand-in for the ad SDK's request (an ad service is not rebuilt here): an empty request.
 */
public class AdRequest {
}
