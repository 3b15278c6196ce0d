// Stand-in for Apptentive's Amazon Appstore rating provider: chosen by the app, nothing is rated here.
package com.apptentive.android.sdk.module.rating.impl;

public class AmazonAppstoreRatingProvider {
}
