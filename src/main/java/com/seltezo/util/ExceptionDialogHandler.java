package com.seltezo.util;

import java.awt.Component;

/**
 * Exception handler that pops up a dialog. This is added by default
 * by the call to GUIUtil.initGUI.
 */
final class ExceptionDialogHandler
  implements Thread.UncaughtExceptionHandler
{
  /**
   * A reference to the parent component for the dialog we pop up.
   */
  private Component component;

  /**
   * Create a new <code>ExceptionDialogHandler</code>.
   * @param component reference to the parent component
   */
  ExceptionDialogHandler(Component component)
  {
    this.component = component;
  }

	/**
	 * Show an error dialog with the stack trace of the exception.
   * @see Thread.UncaughtExceptionHandler#uncaughtException
	 */
	public final void uncaughtException(Thread t, Throwable e)
	{
    // Runs on whichever thread failed, not necessarily the event thread; if the dialog itself
    // fails, e is rethrown wrapped in a RuntimeException.
    GUIUtil.showStackTraceDialog(component, e);
	}
}
