// Stand-in for Apptentive's survey listener: told whether a survey was completed.
package com.apptentive.android.sdk.module.survey;

public interface OnSurveyFinishedListener {
  void onSurveyFinished(boolean completed);
}
