/*
 * Prints sales receipts on a paired Bluetooth ESC/POS printer and remembers which printer was
 * chosen. Each public print function passes a lambda that writes receipt bytes to connectAndPrint.
 * connectAndPrint checks the permission and adapter, picks the saved printer or asks through a
 * dialog, opens an RFCOMM socket, runs the lambda on its stream, and then closes the stream and
 * socket. The chosen device's MAC address lives in private shared preferences, so later prints
 * skip the dialog until clearSavedPrinter removes it. Connecting and writing run on the IO
 * dispatcher, while toasts and the dialog are posted to the main thread.
 */
package com.garnevio.app.utils

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.garnevio.app.data.models.SaleHistoryItem
import com.garnevio.app.data.models.SaleResponse
import com.garnevio.app.ui.dashboard.CartItem
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Holds no connection between calls, so every print opens and closes its own socket; the only
 * state it keeps is the saved MAC in preferences.
 */
object PrinterUtils {
    private const val PREFS_NAME = "nexus_pos_printer_prefs"
    /**
     * Only key in that preferences file; it holds the address of the last printer picked in the
     * selection dialog.
     */
    private const val KEY_SAVED_PRINTER_MAC = "saved_printer_mac"

    // Standard Serial Port Profile (SPP) UUID for Bluetooth printers
    internal val PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    // ESC/POS Command constants
    private val CMD_INIT = byteArrayOf(0x1B, 0x40) // Initialize printer
    private val CMD_ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01) // Align Center
    private val CMD_ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)   // Align Left
    private val CMD_ALIGN_RIGHT = byteArrayOf(0x1B, 0x61, 0x02)  // Align Right
    private val CMD_BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01)      // Bold On
    private val CMD_BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00)     // Bold Off
    private val CMD_CUT = byteArrayOf(0x1D, 0x56, 0x41, 0x10)    // Feed and cut paper

    /**
     * Returns null when no printer has been picked or after clearSavedPrinter, and connectAndPrint
     * then falls back to the dialog.
     */
    internal fun getSavedPrinterMac(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_SAVED_PRINTER_MAC, null)
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * the next getSavedPrinterMac already sees the new value.
     */
    internal fun savePrinterMac(context: Context, mac: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_SAVED_PRINTER_MAC, mac).apply()
    }

    /**
     * After this, the next print shows the selection dialog again, provided paired devices exist.
     */
    fun clearSavedPrinter(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().remove(KEY_SAVED_PRINTER_MAC).apply()
    }

    /**
     * Switches to Main because the dialog must be built on the UI thread, then suspends until a
     * callback resumes it: picking an entry returns that device, and Cancel or dismissing the
     * dialog returns null.
     */
    internal suspend fun showPrinterSelectionDialog(context: Context, pairedDevices: List<BluetoothDevice>): BluetoothDevice? = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { continuation ->
            val deviceNames = pairedDevices.map { it.name ?: ("Unknown Device (${it.address})") }.toTypedArray()
            
            // A device without a name is listed by its address, so no entry is blank; the tapped
            // index maps back into pairedDevices because both arrays share the same order.
            val builder = AlertDialog.Builder(context)
                .setTitle("Select Printer")
                .setItems(deviceNames) { _, which ->
                    val selectedDevice = pairedDevices[which]
                    // The choice is stored before resuming, so it persists even if the print fails
                    // afterwards.
                    savePrinterMac(context, selectedDevice.address)
                    continuation.resume(selectedDevice)
                }
                .setNegativeButton("Cancel") { _, _ ->
                    continuation.resume(null)
                }
                .setOnCancelListener {
                    continuation.resume(null)
                }
            
            builder.show()
        }
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31); older versions
     * grant Bluetooth access at install time, so true is returned there.
     */
    internal fun hasBluetoothPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Each return@withContext ends only this block, so callers simply resume. Problems reach the
     * user as toasts rather than as thrown exceptions.
     */
    private suspend fun connectAndPrint(context: Context, printBlock: (OutputStream) -> Unit) = withContext(Dispatchers.IO) {
        try {
            if (!hasBluetoothPermission(context)) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Bluetooth permission not granted. Please enable in Settings.", Toast.LENGTH_LONG).show()
                }
                return@withContext
            }

            // The safe cast yields null when the service is unavailable, and that case is handled
            // the same way as a disabled adapter.
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val bluetoothAdapter = bluetoothManager?.adapter
            
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Bluetooth is disabled or not supported", Toast.LENGTH_SHORT).show()
                }
                return@withContext
            }

            // Only already bonded devices are considered, and no discovery scan is started.
            val pairedDevices = bluetoothAdapter.bondedDevices.toList()
            if (pairedDevices.isEmpty()) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "No paired Bluetooth printers found. Please pair your printer first.", Toast.LENGTH_LONG).show()
                }
                return@withContext
            }

            val savedMac = getSavedPrinterMac(context)
            // The saved MAC is used only if that device is still paired; otherwise the dialog
            // runs, suspending this IO coroutine until the user answers.
            val targetDevice = pairedDevices.find { it.address == savedMac } ?: showPrinterSelectionDialog(context, pairedDevices)

            if (targetDevice == null) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "No printer selected.", Toast.LENGTH_SHORT).show()
                }
                return@withContext
            }

            // Declared outside the inner try so the finally block can close whatever was opened,
            // even after a partial failure.
            var socket: BluetoothSocket? = null
            var outputStream: OutputStream? = null

            try {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Connecting to ${targetDevice.name}...", Toast.LENGTH_SHORT).show()
                }

                // An active discovery scan slows or disturbs RFCOMM connections, so it is stopped
                // before connecting.
                bluetoothAdapter.cancelDiscovery()
                
                // Fall back to an insecure socket, then to the hidden createRfcommSocket method
                try {
                    // Tried in order: secure SPP socket, then insecure SPP socket, then reflective
                    // createRfcommSocket. Each step runs only if the one before it threw, and
                    // closes the socket that failed.
                    socket = targetDevice.createRfcommSocketToServiceRecord(PRINTER_UUID)
                    socket.connect()
                } catch (e: Exception) {
                    try { socket?.close() } catch (closeError: Exception) {}
                    try {
                        socket = targetDevice.createInsecureRfcommSocketToServiceRecord(PRINTER_UUID)
                        socket?.connect()
                    } catch (e2: Exception) {
                        try { socket?.close() } catch (closeError: Exception) {}
                        // If this last attempt also fails, including NoSuchMethodException from
                        // getMethod, nothing catches it here, and it reaches the outer catch as a
                        // "Print error" toast.
                        val m = targetDevice.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType!!)
                        socket = m.invoke(targetDevice, 1) as BluetoothSocket
                        socket.connect()
                    }
                }
                
                outputStream = socket?.outputStream ?: throw Exception("Failed to open output stream")
                // An exception thrown while writing skips the flush and the success toast, passes
                // through finally, and is then reported by the outer catch.
                printBlock(outputStream)
                // Flushing before close pushes any buffered bytes to the printer.
                outputStream.flush()
                
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Printed successfully ✓", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // The stream is closed before the socket, and each close has its own try, so a
                // failure in the first does not skip the second.
                try {
                    outputStream?.close()
                } catch (e: Exception) {}
                try {
                    socket?.close()
                } catch (e: Exception) {}
            }
        } catch (e: Exception) {
            // e.message can be null, in which case the toast reads "Print error: null".
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Print error: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Prints the branch name, address and phone shared by all receipts.
     */
    private fun printReceiptHeader(outputStream: OutputStream, branchName: String?, branchAddress: String?, branchPhone: String?) {
        // CMD_INIT resets any earlier formatting, so each receipt starts from printer defaults;
        // the header leaves alignment centred, so callers switch to left alignment after it.
        outputStream.write(CMD_INIT)
        outputStream.write(CMD_ALIGN_CENTER)
        
        outputStream.write(CMD_BOLD_ON)
        // Only a null name falls back to the fixed title; a blank name is printed as it is, while
        // a blank address or phone is skipped.
        outputStream.write(((branchName ?: "NEXUS POS") + "\n").toByteArray())
        outputStream.write(CMD_BOLD_OFF)
        
        if (!branchAddress.isNullOrBlank()) {
            outputStream.write((branchAddress + "\n").toByteArray())
        }
        if (!branchPhone.isNullOrBlank()) {
            outputStream.write(("Tel: " + branchPhone + "\n").toByteArray())
        }
    }

    /**
     * Item lines come from cartItems, while the printed total comes from sale.totalAmount.
     */
    suspend fun printReceipt(context: Context, sale: SaleResponse, cartItems: List<CartItem>) {
        connectAndPrint(context) { outputStream ->
            printReceiptHeader(outputStream, sale.branch?.name, sale.branch?.address, sale.branch?.phone)
            outputStream.write("\n".toByteArray())
            outputStream.write(CMD_ALIGN_LEFT)
            
            // The printed date is the moment of printing, in the device's default locale and time
            // zone.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            val dateStr = formatter.format(Date())
            outputStream.write(("Date: " + dateStr + "\n").toByteArray())
            // takeLast(8) keeps the tail of the id, so "ABCDEFGHIJ" prints as "CDEFGHIJ"; an id
            // shorter than eight characters is printed whole.
            outputStream.write(("Receipt #" + sale.id.takeLast(8) + "\n").toByteArray())
            // The 48 dashes match an item line's width of 36 plus 12 characters.
            outputStream.write("------------------------------------------------\n".toByteArray())
            
            for (item in cartItems) {
                val nameStr = item.product.name ?: "Item"
                val qtyPriceStr = item.quantity.toString() + " x $" + item.product.price
                // A null price counts as 0.0 here, and the Double prints with its default
                // toString, so 2 × 3.5 gives "$7.0".
                val totalPriceStr = "$" + (item.quantity.toDouble() * (item.product.price ?: 0.0))
                
                // Print product name on its own line
                outputStream.write((nameStr + "\n").toByteArray())
                
                // Print quantity and subtotal right-aligned on the line below
                val lineStr = qtyPriceStr.padEnd(36, ' ') + totalPriceStr.padStart(12, ' ') + "\n"
                // For example, "2 x $3.5" is padded on the right to 36 characters and "$7.0" is
                // padded on the left to 12, giving 48. Longer text is not cut, so such a line runs
                // past 48.
                outputStream.write(lineStr.toByteArray())
            }
            
            outputStream.write("------------------------------------------------\n".toByteArray())
            outputStream.write(CMD_ALIGN_RIGHT)
            outputStream.write(CMD_BOLD_ON)
            outputStream.write(("TOTAL: $" + sale.totalAmount + "\n").toByteArray())
            outputStream.write(CMD_BOLD_OFF)
            outputStream.write("\n\n".toByteArray())
            outputStream.write(CMD_ALIGN_CENTER)
            // The trailing blank lines feed the text out before CMD_CUT.
            outputStream.write("Thank you for your business!\n\n\n\n\n".toByteArray())
            
            // Feed & Cut
            outputStream.write(CMD_CUT)
        }
    }

    /**
     * Reprints a stored sale. It uses the sale's own timestamp, items and netAmount, and marks the
     * slip as a duplicate.
     */
    suspend fun printHistoryReceipt(context: Context, sale: SaleHistoryItem) {
        connectAndPrint(context) { outputStream ->
            printReceiptHeader(outputStream, sale.branch?.name, sale.branch?.address, sale.branch?.phone)
            outputStream.write("\nDuplicate Receipt\n\n".toByteArray())
            outputStream.write(CMD_ALIGN_LEFT)
            
            // "T" becomes a space and only the first 16 characters are kept, so an ISO-8601
            // timestamp shrinks to its date plus hours and minutes; a shorter string prints whole.
            val dateStr = sale.createdAt.replace("T", " ").take(16)
            outputStream.write(("Date: " + dateStr + "\n").toByteArray())
            outputStream.write(("Receipt #" + sale.id.takeLast(8) + "\n").toByteArray())
            outputStream.write("------------------------------------------------\n".toByteArray())
            
            for (item in sale.items) {
                val nameStr = item.product.name ?: "Item"
                // The unit price is derived by division, so a subtotal of 10.0 over 4 units prints
                // "2.50"; Locale.US keeps the decimal point a dot.
                val qtyPriceStr = item.quantity.toString() + " x $" + String.format(Locale.US, "%.2f", item.subtotal / item.quantity)
                // The subtotal uses its default string form, not the two-decimal format used for
                // the unit price.
                val totalPriceStr = "$" + item.subtotal
                
                // Print product name on its own line
                outputStream.write((nameStr + "\n").toByteArray())
                
                // Print quantity and subtotal right-aligned on the line below
                val lineStr = qtyPriceStr.padEnd(36, ' ') + totalPriceStr.padStart(12, ' ') + "\n"
                outputStream.write(lineStr.toByteArray())
            }
            
            outputStream.write("------------------------------------------------\n".toByteArray())
            outputStream.write(CMD_ALIGN_RIGHT)
            outputStream.write(CMD_BOLD_ON)
            // History receipts total netAmount, while printReceipt prints totalAmount.
            outputStream.write(("TOTAL: $" + sale.netAmount + "\n").toByteArray())
            outputStream.write(CMD_BOLD_OFF)
            outputStream.write("\n\n".toByteArray())
            outputStream.write(CMD_ALIGN_CENTER)
            outputStream.write("Thank you for your business!\n\n\n\n\n".toByteArray())
            
            // Feed & Cut
            outputStream.write(CMD_CUT)
        }
    }
}
