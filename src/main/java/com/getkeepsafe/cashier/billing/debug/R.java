package com.getkeepsafe.cashier.billing.debug;

public final class R {
  private R() {
  }

  public static final class color {
    public static final int cashier_fake_checkout_bg = 2131034158;

    private color() {
    }
  }

  public static final class id {
    public static final int buy = 2131230807;
    public static final int logo = 2131231159;
    public static final int product_description = 2131231251;
    public static final int product_metadata = 2131231252;
    public static final int product_name = 2131231253;
    public static final int product_price = 2131231254;

    private id() {
    }
  }

  public static final class layout {
    public static final int activity_fake_checkout = 2131427363;

    private layout() {
    }
  }

  public static final class style {
    public static final int Cashier_FakeCheckoutTheme = 2131820757;

    private style() {
    }
  }
}
