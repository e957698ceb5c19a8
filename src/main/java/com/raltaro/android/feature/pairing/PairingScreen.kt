/*
 * Runs the pairing flow on one screen and picks its body from the view model's state. While Idle
 * or Failed it shows a camera QR scanner above manual code entry, while Claiming a spinner, while
 * WaitingForHost a cancel button, and when Paired a success mark. Both input paths end in
 * model.acceptCode, and the screen never changes the state itself. It only reacts to the collected
 * state, and onPaired fires when that state turns Paired. CameraPreview binds CameraX preview and
 * analysis to the lifecycle and passes frames through analyzeBarcode to an ML Kit QR client.
 * ScanLine and ScannerCorners draw on top of the same frame.
 */
package com.raltaro.android.feature.pairing

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.raltaro.android.core.data.pairing.PairingState
import com.raltaro.android.core.ui.CpComponent
import com.raltaro.android.core.ui.CpPrimaryButton
import com.raltaro.android.core.ui.CpSecondaryButton
import com.raltaro.android.core.ui.cpColors

/**
 * Pairing screen: a live-camera QR scanner (CameraX + ML Kit) with an
 * always-visible manual pairing-code entry below it. Both the scanned QR
 * and the typed code are handed to [PairingViewModel.acceptCode].
 */
@Composable
fun PairingScreen(
    onPaired: () -> Unit,
    /** When non-null, a close button is shown that invokes it. */
    onClose: (() -> Unit)? = null,
    model: PairingViewModel = hiltViewModel(),
) {
    val colors = cpColors()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // changes that happen in the background appear when the screen returns.
    val state by model.state.collectAsStateWithLifecycle()
    // Saveable so the typed pairing code survives Activity recreation.
    var code by rememberSaveable { mutableStateOf("") }
    // Plain remember, unlike code above, so a validation message is dropped on Activity recreation
    // while the typed text is kept.
    var error by remember { mutableStateOf<String?>(null) }

    // Requires at least 4 characters before handing the code over.
    fun connect() {
        // The code is trimmed before it is measured, so "  ab1 " counts as 3 characters and is
        // rejected, while "ab12 " becomes "ab12", passes, and is what acceptCode receives.
        val trimmed = code.trim()
        // The connect button is enabled for any non-blank text, so codes of 1 to 3 characters
        // reach this check and get the inline message instead of a model call.
        if (trimmed.length < 4) {
            error = "请输入完整的配对码（至少 4 位）"
            return
        }

        // Clearing the message here also removes the field's red border before the model moves on.
        error = null
        model.acceptCode(trimmed)
    }

    // Keyed on state, so the effect restarts on each state change and calls onPaired once per
    // entry into Paired; recompositions with an unchanged state do not call it again.
    LaunchedEffect(state) {
        if (state is PairingState.Paired) onPaired()
    }

    // Status-bar, navigation-bar and keyboard insets are applied in that order, each padding
    // inside the previous one.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            // Keeps the content clear of the on-screen keyboard.
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // widthIn(max = 460.dp) followed by fillMaxWidth fills narrow screens and caps wide ones
        // at 460dp, with TopCenter centring the capped column.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 460.dp)
                .fillMaxWidth()
                // Cap the column to the viewport so the vertical scroll
                // clips the overflow.
                .fillMaxHeight()
                // Form screen: keep every field and button reachable
                // with the keyboard up.
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 20.dp, bottom = 24.dp),
        ) {
                // Header row with a fixed label, plus a close button when onClose is given.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "CODEPILOT",
                        color = colors.accentText,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.6.sp,
                    )
                    // The weighted spacer takes all the free width, which pushes the close button
                    // to the trailing edge.
                    Spacer(Modifier.weight(1f))
                    if (onClose != null) {
                        // A 44dp clickable box around the 20dp icon gives the close action a
                        // larger touch target than the icon itself.
                        Box(
                            Modifier
                                .size(CpComponent.iconButton.dp)
                                .clickable(onClick = onClose),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Outlined.Close,
                                contentDescription = "关闭添加 Mac",
                                tint = colors.fg2,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    "连接你的 Mac",
                    color = colors.fg,
                    fontSize = 27.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    "在 Mac 菜单栏的 RaltaRo 中打开配对，把二维码放进取景框；也可以直接输入配对码。",
                    color = colors.fg2,
                    fontSize = 14.5.sp,
                    lineHeight = 20.sp,
                )

                Spacer(Modifier.height(22.dp))

                // state is a delegated property, so the branches below cannot smart-cast it, which
                // is why the Failed message is read through an explicit cast.
                when (state) {
                    // Scanner first, manual entry below; both are shown
                    // only while the pairing flow is Idle or Failed.
                    PairingState.Idle, is PairingState.Failed -> {
                        // A scanned value goes straight to acceptCode and skips connect, so the
                        // 4-character minimum and the error field do not apply to it.
                        InlineQrScanner(onFound = { model.acceptCode(it) })
                        // The Failed message sits between the scanner and manual entry and
                        // disappears once the state leaves Failed.
                        if (state is PairingState.Failed) {
                            Spacer(Modifier.height(10.dp))
                            Text(
                                (state as PairingState.Failed).message,
                                color = colors.danger,
                                fontSize = 12.5.sp,
                            )
                        }
                        Spacer(Modifier.height(22.dp))
                        // onCodeChange clears the error only when the new text is non-blank, so
                        // erasing the field keeps the previous message visible.
                        ManualEntry(
                            code = code,
                            error = error,
                            onCodeChange = {
                                code = it
                                if (it.trim().isNotEmpty()) error = null
                            },
                            onConnect = { connect() },
                        )
                    }
                    // No input is composed while Claiming, so this screen cannot submit a second
                    // code while the first is in progress.
                    PairingState.Claiming -> Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 28.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                            color = colors.accentText,
                        )
                        Text(
                            "正在向 Mac 提交设备",
                            color = colors.fg2,
                            fontSize = 14.5.sp,
                        )
                    }
                    // Cancel calls model.reset(); which state follows, and so which body is shown
                    // next, is decided by the view model.
                    PairingState.WaitingForHost -> Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 28.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            "等待 Mac 确认",
                            color = colors.fg,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "请在 RaltaRo 菜单栏确认这台设备",
                            color = colors.fg3,
                            fontSize = 12.5.sp,
                        )
                        Spacer(Modifier.height(4.dp))
                        CpSecondaryButton(
                            text = "取消",
                            onClick = { model.reset() },
                        )
                    }
                    // This body is shown from the moment the state becomes Paired, in the same
                    // composition in which the LaunchedEffect above calls onPaired.
                    PairingState.Paired -> Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 28.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Outlined.CheckCircle,
                            contentDescription = null,
                            tint = colors.accentText,
                            modifier = Modifier.size(44.dp),
                        )
                        Text(
                            "配对成功",
                            color = colors.fg,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
        }
    }
}

/**
 * Stateless: the caller owns the code and the error, and this composable only reports edits and
 * connect taps.
 */
@Composable
private fun ManualEntry(
    code: String,
    error: String?,
    onCodeChange: (String) -> Unit,
    onConnect: () -> Unit,
) {
    val colors = cpColors()
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Divider row with a label between two equally weighted dividers, which split the
        // remaining width evenly.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HorizontalDivider(modifier = Modifier.weight(1f), color = colors.line)
            Text("或输入配对码", color = colors.fg3, fontSize = 12.5.sp)
            HorizontalDivider(modifier = Modifier.weight(1f), color = colors.line)
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "配对码",
                color = colors.fg3,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // A 50dp field surface whose border is added through then(), so the modifier chain is
            // the same with or without an error apart from that border.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(colors.surface2, RoundedCornerShape(12.dp))
                    // Red outline while there is an error to show.
                    .then(
                        if (error != null) {
                            Modifier.border(1.dp, colors.danger, RoundedCornerShape(12.dp))
                        } else {
                            Modifier
                        },
                    )
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // singleLine keeps the code on one line, and the monospace font with letter
                // spacing keeps characters easy to tell apart.
                BasicTextField(
                    value = code,
                    onValueChange = onCodeChange,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(
                        color = colors.fg,
                        fontSize = 16.sp,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 0.8.sp,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.accent),
                    decorationBox = { inner ->
                        if (code.isEmpty()) {
                            // The placeholder is drawn only while code is empty; inner() below is
                            // always called, since the editable text and cursor are drawn there.
                            Text(
                                "粘贴 Mac 菜单栏显示的配对码",
                                color = colors.fg3,
                                fontSize = 16.sp,
                            )
                        }
                        inner()
                    },
                )
            }
            // The same message that turns the border red is repeated as text under the field.
            if (error != null) {
                Text(error, color = colors.danger, fontSize = 12.5.sp)
            }
        }

        // Enabled on any non-blank trimmed code; the length rule is enforced later, in connect.
        CpPrimaryButton(
            text = "连接",
            enabled = code.trim().isNotEmpty(),
            onClick = onConnect,
        )
    }
}

/**
 * Inline QR scanner: live camera preview framed by a 218dp rounded box
 * with a sweeping aim line and corner-bracket reticle. Camera access is
 * requested the first time this composes; without it a hint is shown
 * instead of the preview. A decoded code is forwarded once via [onFound].
 */
@Composable
private fun InlineQrScanner(onFound: (String) -> Unit) {
    // The permission state starts from a one-time check and afterwards changes only through the
    // launcher result.
    val colors = cpColors()
    val context = androidx.compose.ui.platform.LocalContext.current
    // remember has no key, so a grant given in system settings while this is composed is not seen
    // until the composable is created again.
    var granted by remember {
        mutableStateOf(
            androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.CAMERA,
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        )
    }
    // The permission result is written straight into granted; true swaps the hint for
    // CameraPreview in the next composition.
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { granted = it }
    // Runs once each time the scanner enters composition, for example when the state returns from
    // Claiming to Failed, so a denied request is asked again then.
    LaunchedEffect(Unit) {
        if (!granted) launcher.launch(android.Manifest.permission.CAMERA)
    }
    // Centered regardless of parent alignment.
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The clip crops the camera feed to the 26dp rounded frame. Children stack in order: the
        // preview or hint, then the scan line, then the corner brackets on top.
        Box(
            modifier = Modifier
                .size(218.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(colors.surface)
                .border(1.dp, colors.line, RoundedCornerShape(26.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // CameraPreview is composed only after permission is granted, so the camera is never
            // bound without it.
            if (granted) {
                CameraPreview(onFound)
            } else {
                Text(
                    "需要相机权限\n也可以手动输入配对码",
                    color = colors.fg3,
                    fontSize = 12.5.sp,
                    modifier = Modifier.align(Alignment.Center),
                )
            }

            // Sweeping aim line: 2.6s linear, reversing so it bounces
            // between the bounds.
            ScanLine()
            // Corner-bracket reticle over the live feed.
            ScannerCorners()
        }
    }
}

/** Thin glowing line sweeping top↔bottom inside the scan frame. */
@Composable
private fun ScanLine() {
    // The sweep uses a repeating transition whose progress moves linearly 0→1 and back, each way
    // taking 2600ms.
    val colors = cpColors()
    val transition = rememberInfiniteTransition("scan-line")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "scan-line-progress",
    )
    // The vertical offset is 34 + progress × 136 dp, since 218 − 34 − 48 = 136. At 0 the line is
    // 34dp from the top, at 0.5 it is at 102dp, and at 1 at 170dp, so the 2dp line never reaches
    // the frame edges. The horizontal padding makes it 28dp narrower than the frame, and
    // RoundedCornerShape(50) gives it pill-shaped ends.
    Box(
        Modifier
            .padding(horizontal = 14.dp)
            .offset(y = (34 + progress * (218 - 34 - 48)).dp)
            .fillMaxWidth()
            .height(2.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        colors.accentText.copy(alpha = 0f),
                        colors.accentText,
                        colors.accentText.copy(alpha = 0f),
                    ),
                ),
                RoundedCornerShape(50),
            ),
    )
}

/**
 * Corner brackets framing the live preview: four 26dp arms with 14dp
 * rounded joints, drawn on a canvas inset by 1.5dp.
 */
@Composable
private fun ScannerCorners() {
    // The canvas is inset 1.5dp, so on the 218dp frame it is 215dp square. The 2.5dp stroke
    // reaches 1.25dp each side of the path, which keeps it inside the clipped frame.
    val colors = cpColors()
    androidx.compose.foundation.Canvas(
        modifier = Modifier
            .fillMaxSize()
            .padding(1.5.dp),
    ) {
        // arm is the length of each bracket leg measured from its corner, and r is where the curve
        // begins, so each leg has a straight part 12dp long.
        val arm = 26.dp.toPx()
        val r = 14.dp.toPx()
        val w = size.width
        val h = size.height
        val stroke = androidx.compose.ui.graphics.drawscope.Stroke(
            width = 2.5.dp.toPx(),
            cap = androidx.compose.ui.graphics.StrokeCap.Round,
        )
        // Local helper that draws every bracket with the same color and round-capped stroke.
        fun corner(path: androidx.compose.ui.graphics.Path) =
            drawPath(path, colors.accentText, style = stroke)
        // Top-left: vertical arm, rounded joint, horizontal arm.
        corner(androidx.compose.ui.graphics.Path().apply {
            // Example: the path starts at (0, 26dp), rises to (0, 14dp), curves through the
            // control point (0, 0) to (14dp, 0), then runs to (26dp, 0).
            moveTo(0f, arm); lineTo(0f, r); quadraticBezierTo(0f, 0f, r, 0f); lineTo(arm, 0f)
        })
        corner(androidx.compose.ui.graphics.Path().apply {
            // Mirror of the top-left bracket across the vertical centre line: x is replaced by w −
            // x.
            moveTo(w - arm, 0f); lineTo(w - r, 0f); quadraticBezierTo(w, 0f, w, r); lineTo(w, arm)
        })
        corner(androidx.compose.ui.graphics.Path().apply {
            // Mirror of the top-left bracket across the horizontal centre line: y is replaced by h
            // − y.
            moveTo(0f, h - arm); lineTo(0f, h - r); quadraticBezierTo(0f, h, r, h); lineTo(arm, h)
        })
        corner(androidx.compose.ui.graphics.Path().apply {
            // Mirrored on both axes, so this bracket joins at (w, h).
            moveTo(w - arm, h); lineTo(w - r, h); quadraticBezierTo(w, h, w, h - r); lineTo(w, h - arm)
        })
    }
}

@Composable
private fun CameraPreview(onFound: (String) -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A single-thread executor runs analyzer callbacks one at a time off the main thread; it is
    // shut down on dispose.
    val executor = remember { java.util.concurrent.Executors.newSingleThreadExecutor() }
    // The client is limited to QR format, so other barcode types in view are not reported.
    val scanner = remember {
        com.google.mlkit.vision.barcode.BarcodeScanning.getClient(
            com.google.mlkit.vision.barcode.BarcodeScannerOptions.Builder()
                .setBarcodeFormats(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_QR_CODE)
                .build(),
        )
    }
    // Only the first decoded value is forwarded; later frames are ignored until CameraPreview
    // leaves composition and is created again. Task success listeners without an executor run on
    // the main thread, so this flag is read and written there.
    var found by remember { mutableStateOf(false) }
    // Hold the preview view and the camera provider so disposal can
    // unbind the camera.
    val previewView = remember {
        mutableStateOf<androidx.camera.view.PreviewView?>(null)
    }
    // Set only once the provider future resolves, which is why disposal reads it with ?. and does
    // nothing if setup never finished.
    val cameraProviderRef = remember {
        mutableStateOf<androidx.camera.lifecycle.ProcessCameraProvider?>(null)
    }
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose {
            // A failing unbind is swallowed, so the scanner is still closed and the executor still
            // shut down.
            runCatching { cameraProviderRef.value?.unbindAll() }
            scanner.close()
            executor.shutdown()
        }
    }
    // The factory runs once when the view is created, so CameraX setup is not repeated on
    // recomposition.
    androidx.compose.ui.viewinterop.AndroidView(
        factory = { ctx ->
            androidx.camera.view.PreviewView(ctx).also { preview ->
                preview.scaleType = androidx.camera.view.PreviewView.ScaleType.FILL_CENTER
                previewView.value = preview
                val future = androidx.camera.lifecycle.ProcessCameraProvider.getInstance(ctx)
                // The listener is registered on the main executor, so binding happens on the main
                // thread as CameraX requires, and future.get() returns at once because the future
                // has already completed.
                future.addListener({
                    val cameraProvider = future.get()
                    cameraProviderRef.value = cameraProvider
                    // The Preview use case renders into the PreviewView's surface; the other use
                    // case feeds frames to the analyzer.
                    val previewUseCase = androidx.camera.core.Preview.Builder().build()
                    previewUseCase.setSurfaceProvider(preview.surfaceProvider)
                    // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy are
                    // dropped and only the newest waits. Because each frame is closed only after
                    // ML Kit finishes, at most one frame is decoded at a time.
                    val analysis = androidx.camera.core.ImageAnalysis.Builder()
                        .setBackpressureStrategy(
                            androidx.camera.core.ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST,
                        )
                        .build()
                    analysis.setAnalyzer(executor) { imageProxy ->
                        analyzeBarcode(imageProxy, scanner) { raw ->
                            if (!found) {
                                found = true
                                onFound(raw)
                            }
                        }
                    }
                    // Everything is unbound first so that earlier bindings do not clash with the
                    // new ones. A bind failure, such as no camera matching the back-camera
                    // selector, is swallowed and leaves the frame blank without a crash.
                    runCatching {
                        cameraProvider.unbindAll()
                        // Binding to the lifecycle owner lets the camera stop and restart with
                        // that lifecycle without further calls here.
                        cameraProvider.bindToLifecycle(
                            lifecycleOwner,
                            androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA,
                            previewUseCase,
                            analysis,
                        )
                    }
                }, androidx.core.content.ContextCompat.getMainExecutor(ctx))
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * The opt-in is required to read imageProxy.image, which is the call that hands ML Kit the
 * underlying media image.
 */
@androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
private fun analyzeBarcode(
    imageProxy: androidx.camera.core.ImageProxy,
    scanner: com.google.mlkit.vision.barcode.BarcodeScanner,
    onFound: (String) -> Unit,
) {
    // A frame without an image is closed at once, because the analyzer receives no further frames
    // until each one is closed.
    val mediaImage = imageProxy.image ?: run { imageProxy.close(); return }
    // The rotation lets ML Kit read the frame upright whatever the sensor orientation is.
    val image = com.google.mlkit.vision.common.InputImage.fromMediaImage(
        mediaImage,
        imageProxy.imageInfo.rotationDegrees,
    )
    // Only the first result with a non-blank raw value is forwarded, and nothing is forwarded on
    // failure. The complete listener closes the frame after both success and failure, and only
    // once processing is done, because the image reads from that frame's buffer.
    scanner.process(image)
        .addOnSuccessListener { barcodes ->
            barcodes.firstOrNull { !it.rawValue.isNullOrBlank() }?.rawValue?.let(onFound)
        }
        .addOnCompleteListener { imageProxy.close() }
}
