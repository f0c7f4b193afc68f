package fr.obratia.streamflow.desktop

import javax.swing.SwingUtilities

/** Starts StreamFlow: one window, on the Swing event thread. */
fun main() = SwingUtilities.invokeLater { StreamFlowWindow().isVisible = true }
