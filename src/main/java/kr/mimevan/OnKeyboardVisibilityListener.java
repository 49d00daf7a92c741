/*
 * Single-method callback that reports a boolean visibility change to its implementer.
 */
package kr.mimevan;

public interface OnKeyboardVisibilityListener {
    void onVisibilityChanged(boolean visible);
}
