package com.zalledor.tutorial.library;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class StepView extends Fragment {
  /**
   * Step for this view
   */
  Step step;

  /**
   * Empty constructor required for library to create instances on its own
   */
  public StepView() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needs arguments holding a Parcelable under "step". With no arguments set, getArguments() is
    // null and this throws.
    step = (Step) getArguments().getParcelable("step");
  }
}
