/*
 * Stand-in for the ad SDK's request (an ad service is not rebuilt here): an empty request.
 */
package com.google.ads;

/**
 * Empty in this stub, unlike the SDK's request, which carries targeting settings such as keywords.
 */
public class AdRequest {
}
