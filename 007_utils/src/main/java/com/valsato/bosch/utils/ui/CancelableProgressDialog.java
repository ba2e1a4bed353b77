/*
 * Shows a modal dialog with a message, an indeterminate progress bar and a cancel button, and
 * records whether the user pressed cancel. display resets that flag, centres the dialog on the
 * parent and shows it later on the event thread. dispose is likewise deferred to that thread. Any
 * thread can read the result through isCanceledByUser, since the flag is atomic.
 */
package com.valsato.bosch.utils.ui;

import com.valsato.dart2.bosch.service.internationalization.ResourceBundleFactory;
import com.valsato.dart2.bosch.service.internationalization.Utf8ResourceBundleFormatted;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class CancelableProgressDialog extends JDialog {

  private static final transient Utf8ResourceBundleFormatted BUNDLE = ResourceBundleFactory
      .newDefaultResourceBundle();

  /**
   * Only the cancel button sets this, and each display resets it, so one instance can be shown
   * again.
   */
  private final AtomicBoolean canceledByUser = new AtomicBoolean(false);

  private final Frame parentFrame;

  public CancelableProgressDialog(Frame parent, String title, String message) {
    super(parent);
    parentFrame = parent;
    createLayout(title, message);
  }

  private void createLayout(String title, String message) {

    setMinimumSize(new Dimension(250, 50));
    setTitle(title);

    setResizable(false);

    // The window close button does nothing, so a false flag after closing means code called
    // dispose, not the user.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setModal(true);
    setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

    // GUI überspannen
    final BorderLayout layout = new BorderLayout(10, 10);

    JPanel pnlContent = new JPanel(layout);

    pnlContent.setBorder(new EmptyBorder(10, 10, 10, 10));

    JLabel txt = new JLabel(message);
    txt.setHorizontalAlignment(SwingConstants.CENTER);
    txt.setBorder(new EmptyBorder(5, 5, 10, 5));

    pnlContent.add(txt, BorderLayout.NORTH);

    JProgressBar prgAction = new JProgressBar();
    prgAction.setFocusable(false);
    prgAction.setMinimumSize(new Dimension(150, 10));
    prgAction.setName("prgAction");
    prgAction.setOpaque(true);
    prgAction.setVerifyInputWhenFocusTarget(false);
    prgAction.setIndeterminate(true);

    pnlContent.add(prgAction, BorderLayout.CENTER);

    JButton btnCancel = new JButton(BUNDLE.getString("JOptionPane.Cancel"));

    btnCancel.setName("btnCancel");
    // The flag is set before dispose is queued, so it is already true when the dialog actually
    // closes.
    btnCancel.addActionListener(e -> {
      canceledByUser.set(true);
      dispose();
    });

    JPanel pnlSouth = new JPanel();

    pnlSouth.setAlignmentY(1f);

    pnlSouth.add(btnCancel);

    pnlContent.add(pnlSouth, BorderLayout.SOUTH);

    getContentPane().add(pnlContent);

    pack();
  }

  public void display() {
    canceledByUser.set(false);
    setLocationRelativeTo(parentFrame);
    // setVisible on a modal dialog blocks until the dialog closes, so queuing it lets display
    // return at once.
    EventQueue.invokeLater(() -> setVisible(true));
  }

  @Override
  public void dispose() {
    // Queued behind any pending setVisible from display, so calls from worker threads still close
    // the dialog on the event thread.
    EventQueue.invokeLater(CancelableProgressDialog.super::dispose);
  }

  public boolean isCanceledByUser() {
    return canceledByUser.get();
  }
}
