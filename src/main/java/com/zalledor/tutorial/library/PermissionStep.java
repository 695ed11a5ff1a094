/*
 * A tutorial step that also carries an array of permission names, assembled through a builder that
 * sets fields on a step created in the builder's constructor.
 */
package com.zalledor.tutorial.library;

import android.os.Parcelable;

public class PermissionStep extends Step implements Parcelable {

  private String[] permissions;

  public String[] getPermissions() {
    return permissions;
  }

  public static class Builder {

    private PermissionStep step;

    public Builder() {
      step = new PermissionStep();
    }

    /**
     * Returns the same instance on each call, so setters used after build still change the step
     * already returned.
     */
    public PermissionStep build() {
      return step;
    }

    public PermissionStep.Builder setTitle(String title) {
      step.setTitle(title);return this;
    }

    public PermissionStep.Builder setContent(String content) {
      step.setContent(content);return this;
    }

    public PermissionStep.Builder setSummary(String summary) {
      step.setSummary(summary);return this;
    }

    public PermissionStep.Builder setDrawable(int drawable) {
      step.setDrawable(drawable);return this;
    }

    public PermissionStep.Builder setBackgroundColor(int backgroundColor) {
      step.setBackgroundColor(backgroundColor);return this;
    }

    public PermissionStep.Builder setPermissions(String[] permissions) {
      // Stores the given array itself, so later changes to that array show up in getPermissions.
      step.permissions = permissions;return this;
    }
  }
}
