/*
 * Checks a servlet that, after init, answers a GET with plain text naming the Java version, PID
 * and whether its agent loaded. A mocked response hands out a writer over a StringWriter, so the
 * output can be read back. The agent path is a static field, so one test changes it and restores
 * it afterwards.
 */
package com.melrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import javax.servlet.http.HttpServletResponse;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs failedLoadReportsNoAgent before initLoadsAgentAndGetReportsIt within one JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MelrinixServletTest {

  /**
   * Null config and request are passed, so these code paths must not touch them.
   */
  private String startAndGet() throws Exception {
    MelrinixServlet servlet = new MelrinixServlet();
    servlet.init(null);
    StringWriter out = new StringWriter();
    HttpServletResponse response = mock(HttpServletResponse.class);
    when(response.getWriter()).thenReturn(new PrintWriter(out));
    servlet.doGet(null, response);
    verify(response).setContentType("text/plain");
    return out.toString();
  }

  @Test
  public void failedLoadReportsNoAgent() throws Exception {
    MelrinixServlet.AGENT_JAR_PATH = "./missing/";
    try {
      assertTrue(startAndGet().endsWith("\nNo Melrinix agent\n"));
    } finally {
      // Restoring the default keeps later tests loading from the usual path.
      MelrinixServlet.AGENT_JAR_PATH = "./WEB-INF/lib/";
    }
  }

  @Test
  public void initLoadsAgentAndGetReportsIt() throws Exception {
    // On Java 17 with PID 4242 this expects "App engine - Standard  Java 17 PID: 4242\nMelrinix
    // Agent is loaded\n", including the double space.
    assertEquals("App engine - Standard  Java " + System.getProperty("java.specification.version")
        + " PID: " + ProcessHandle.current().pid() + "\nMelrinix Agent is loaded\n", startAndGet());
  }

  @Test
  public void getInfoNamesUser() {
    assertTrue(MelrinixServlet.getInfo().endsWith(" User: " + System.getProperty("user.name")));
  }
}
