/*
 * Finds this JVM's own process id from its runtime name and, when the servlet starts, attaches to
 * that same JVM to load an agent jar. A static flag records whether the load succeeded. GET
 * requests report the Java specification version, the process id and that flag.
 */
package com.melrinix;

import com.sun.tools.attach.VirtualMachine;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import javax.servlet.ServletConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "MelrinixServlet", urlPatterns = "/prismoservlet", loadOnStartup = 1)
public class MelrinixServlet extends HttpServlet {

  /**
   * Set only after loadAgent and detach both return. It is static, so it is shared by every
   * instance and read by both init and doGet.
   */
  public static boolean agentLoaded = false;
  public static String AGENT_JAR_PATH = "./WEB-INF/lib/";
  public static String AGENT_JAR_NAME = "apm-javaagent";
  public static String AGENT_VERSION_DEFAULT = "-1.0.0-SNAPSHOT";
  public static String AGENT_JAR_EXTENTION = ".jar";

  public void init(ServletConfig config) {
      try {
          if (!agentLoaded) {
              long pid = getProcessId();
              injectAgent(pid);
          }
      } catch (Exception e) {
          // Only errors from getProcessId reach here, such as a name prefix that is not numeric;
          // injectAgent handles its own failures.
          System.err.println("Failed to load Melrinix agent" + e.getMessage());
      }
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    response.setContentType("text/plain");
    response.getWriter()
        .println("App engine - Standard  Java " + System.getProperty("java.specification.version") + " PID: " + getProcessId());

    if (agentLoaded) {
        response.getWriter().println("Melrinix Agent is loaded");
    } else {
        response.getWriter().println("No Melrinix agent");
    }
  }

  public static String getInfo() {
    return "Version: " + System.getProperty("java.version") + " OS: " + System.getProperty("os.name") + " User: "
        + System.getProperty("user.name");
  }

  // The runtime name has the form "pid@host".
  public static long getProcessId() {
    RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    String jvmNameStr = runtimeMXBean.getName();
    System.out.println("Name = " + jvmNameStr);
    // For "1234@host", the split yields "1234", giving 1234; a non-numeric prefix makes
    // Long.valueOf throw NumberFormatException.
    long pid = Long.valueOf(jvmNameStr.split("@")[0]);
    System.out.println("PID  = " + pid);
    return pid;
  }

  // Attaches to the given JVM and loads the agent jar from WEB-INF/lib.
  public static void injectAgent(long pid) {
      try {
          // The parts join to "./WEB-INF/lib/apm-javaagent-1.0.0-SNAPSHOT.jar", which is resolved
          // against the process working directory.
          String jarFilePath = AGENT_JAR_PATH + AGENT_JAR_NAME + AGENT_VERSION_DEFAULT + AGENT_JAR_EXTENTION;
          VirtualMachine vm = VirtualMachine.attach(String.valueOf(pid));
          vm.loadAgent(jarFilePath, "");
          vm.detach();
          agentLoaded = true;
      } catch (Exception ex) {
          // On any failure agentLoaded stays false, and doGet then reports that no agent is
          // present.
          ex.printStackTrace();
      }
  }

}
