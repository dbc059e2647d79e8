/*
 * Runnable that ends the entire process with exit status zero whenever run.
 */
package com.zenbevio.vm;

final class ExitRunnable implements Runnable {

    @Override
    public void run() {
      System.exit(0);
    }
}
