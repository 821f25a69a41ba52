package com.renlavex.plugin.workflows.receiving;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * A list of receipt statuses along with corresponding positions from dropdowns.
 */
enum ReceiptStatus {
  SAMPLE_RECEIVED(0, "Received"),
  SAMPLE_REJECTED(1, "Rejected"),
  OTHER(2, "Other");

  private int enumPosition;
  private String statusString;

  ReceiptStatus(int enumPosition, String statusString) {
    this.enumPosition = enumPosition;
    this.statusString = statusString;
  }

  public int getPosition() {
    return this.enumPosition;
  }

  public String getStatusString() {
    return this.statusString;
  }
  /**
   * Returns the corresponding status.  If it cannot find the matching status then
   * it returns OTHER;
   * @param status Status.
   * @return status
   */
  public static ReceiptStatus getReceiptStatus(Object status) {
    // If the input is not a number, -1 is used, which matches no position, so the text match below
    // decides.
    Short enumPosition = NumberUtils.toShort(Objects.toString(status).trim(), (short) -1);
    // A null status becomes the text "null" here, which matches nothing and so yields OTHER.
    String statusString = Objects.toString(status).trim();

    // The position match takes priority: for example "1" gives SAMPLE_REJECTED, while "Rejected"
    // gives the same only through the text match.
    ReceiptStatus receiptStatus = Arrays.stream(ReceiptStatus.values()).filter(rs -> enumPosition.intValue() == rs.getPosition()).findFirst().orElse(null);
    // Fall back to matching by status string.
    if (receiptStatus == null) {
      receiptStatus = Arrays.stream(ReceiptStatus.values()).filter(rs -> statusString.equalsIgnoreCase(rs.getStatusString())).findFirst().orElse(null);
    }

    return receiptStatus != null ? receiptStatus : ReceiptStatus.OTHER;
  }
}
