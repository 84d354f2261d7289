// Stand-in for the unpublished Melrinix APM agent: only agentmain, which MelrinixServlet's vm.loadAgent calls.
package com.melrinix.apm;

import java.lang.instrument.Instrumentation;

public class Agent {
  public static void agentmain(String args, Instrumentation inst) {
    System.out.println("Melrinix APM stand-in attached; " + inst.getAllLoadedClasses().length + " classes loaded");
  }
}
