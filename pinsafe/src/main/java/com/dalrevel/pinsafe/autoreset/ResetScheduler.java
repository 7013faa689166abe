/*
 * Schedules the automatic PIN reset job when the servlet starts: init reads autoreset.properties
 * from the classpath and, only if auto-reset.enabled is true and auto-reset.schedule is non-empty,
 * registers ResetJob with the JobScheduler under that cron expression. Requests to the servlet do
 * nothing.
 */
package com.dalrevel.pinsafe.autoreset;

import com.dalrevel.pinsafe.job.JobScheduler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ResetScheduler extends GenericServlet {

  /**
   * @see javax.servlet.GenericServlet#init()
   */
  @Override
  public void init() throws ServletException {
    resetSchedule();
  }

  /**
   * @see javax.servlet.Servlet#service(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
   */
  public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
  }

  private void resetSchedule() {
    Properties props = new Properties();

    InputStream in = null;
    try {
      in = this.getClass().getClassLoader().getResourceAsStream("autoreset.properties");

      // A missing resource leaves props empty, so both lookups return null and nothing is
      // scheduled.
      if (in != null) {
        props.load(in);
      }

      boolean enabled = false;

      String value = props.getProperty("auto-reset.enabled");

      if (value != null && !"".equals(value)) {
        try {
          // Any text other than true, in any letter case, yields false.
          enabled = Boolean.valueOf(value);
        } catch (IllegalArgumentException ex) {

        }
      }

      String cron = props.getProperty("auto-reset.schedule");

      // Without a cron expression there is nothing to schedule, so this overrides an enabled flag.
      if (cron == null || "".equals(cron)) {
        enabled = false;
      }

      if (enabled) {
        JobScheduler.getInstance().scheduleCronJob("AUTO_RESET", ResetJob.class, cron);
      }

    } catch (IOException e) {
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
  }
}
