package app.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.login.model.LoginAction
import app.login.model.LoginState
import com.velmeria.vault.station_manager.R
import app.theme.AppTheme
import app.ui.support.withTestTag

/**
 * Stateless screen: it draws only what loginState holds and sends every user event up through
 * onAction, so all login logic lives in whoever supplies both. The password-visibility toggle is
 * the only local state.
 */
@Composable
fun LoginScreen(
    loginState: LoginState,
    onAction: (LoginAction) -> Unit
) {
    // Read once here so the tap handler below can clear focus from whichever text field has it
    // when the user taps the background.
    val focusManager = LocalFocusManager.current
    // The system back press is intercepted while this screen is composed and reported as Cancel
    // instead of leaving the screen directly.
    BackHandler { onAction(LoginAction.Cancel) }

    Row(
        Modifier
            .background(AppTheme.colors.background)
            .pointerInput(Unit) {
                detectTapGestures(onTap = { focusManager.clearFocus() })
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // This weighted Spacer and the one after the column split the Row's leftover width
        // equally, which centres the 400 dp form horizontally.
        Spacer(modifier = Modifier.weight(1f))
        // The column is fixed at 400 dp. Children below ask for width(500.dp), but width()
        // respects incoming constraints, so they are clamped to 400 dp.
        Column(
            modifier = Modifier.width(400.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This weighted Spacer and the one before the version label share the free height
            // equally, centring the form vertically and pushing the label to the bottom.
            Spacer(modifier = Modifier.weight(1f))
            LoginHeader()
            Spacer(modifier = Modifier.height(20.dp))
            ErrorMessage(loginState)
            Spacer(modifier = Modifier.height(20.dp))
            UsernameField(loginState, onAction)
            // Aligning to Start overrides the column's centre alignment, so the link sits under
            // the left edge of the field.
            ForgotUsernameField(onAction, Modifier.align(Alignment.Start))
            Spacer(modifier = Modifier.height(20.dp))
            PasswordField(loginState, onAction)
            ForgotPasswordField(onAction, Modifier.align(Alignment.Start))
            Spacer(modifier = Modifier.height(20.dp))
            LoginButton(loginState, onAction)
            Spacer(modifier = Modifier.height(40.dp))
            // When isError is false, a fixed 44 dp gap takes the Cancel button's place, so
            // something still occupies that slot whichever branch is taken.
            if (loginState.isError) CancelButton(onAction) else Spacer(modifier = Modifier.height(44.dp))
            Spacer(modifier = Modifier.weight(1f))
            AppVersionLabel(loginState)
            Spacer(modifier = Modifier.height(30.dp))
        }
        Spacer(modifier = Modifier.weight(1f))
    }
}

@Composable
private fun AppVersionLabel(loginState: LoginState) {
    // buildVersion is shown exactly as given, with no prefix or formatting.
    Text(
        text = loginState.buildVersion,
        style = AppTheme.typography.caption,
        color = AppTheme.colors.onBackground
    )
}

@Composable
private fun CancelButton(onAction: (LoginAction) -> Unit) {
    // The context is only used to resolve the localized label when this composes.
    val context = LocalContext.current
    TextButton(
        onClick = { onAction(LoginAction.Cancel) },
        modifier = Modifier
            .wrapContentSize()
            .withTestTag("CancelButton")
    ) {
        Text(
            text = context.getString(R.string.global_cancel),
            color = AppTheme.colors.onBackground,
            style = AppTheme.typography.button
        )
    }
}

@Composable
private fun ErrorMessage(loginState: LoginState) {
    // A non-empty message wins over isError. When neither is set, nothing is drawn, including
    // the 20 dp gap, which each branch carries itself.
    when {
        // Caller-supplied message text is drawn in the theme's error colour with body1, the more
        // prominent of the two styles here.
        loginState.message.isNotEmpty() -> Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = loginState.message,
                modifier = Modifier.withTestTag("ErrorMessage"),
                color = AppTheme.colors.error,
                textAlign = TextAlign.Center,
                style = AppTheme.typography.body1
            )
            Spacer(modifier = Modifier.height(20.dp))
        }
        // The fallback string uses onBackground and body2, a quieter look than an explicit
        // message.
        loginState.isError -> Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = LocalContext.current.getString(R.string.login_noUseableUsernameOrPasswordErrorMessage),
                modifier = Modifier.withTestTag("ErrorMessage"),
                color = AppTheme.colors.onBackground,
                textAlign = TextAlign.Center,
                style = AppTheme.typography.body2
            )
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}

@Composable
private fun ForgotPasswordField(onAction: (LoginAction) -> Unit, modifier: Modifier) {
    val context = LocalContext.current
    TextButton(
        onClick = { onAction.invoke(LoginAction.ForgotPassword) },
        modifier = modifier.withTestTag("ForgotPassword")
    ) {
        Text(
            text = context.getString(R.string.login_forgotPassword),
            color = AppTheme.colors.onBackground,
            style = AppTheme.typography.body2
        )
    }
}

@Composable
private fun ForgotUsernameField(onAction: (LoginAction) -> Unit, modifier: Modifier) {
    val context = LocalContext.current
    TextButton(
        onClick = { onAction.invoke(LoginAction.ForgotUsername) },
        modifier = modifier.withTestTag("ForgotUsername")
    ) {
        Text(
            text = context.getString(R.string.login_forgotUsername),
            color = AppTheme.colors.onBackground,
            style = AppTheme.typography.body2
        )
    }
}

@Composable
private fun LoginButton(loginState: LoginState, onAction: (LoginAction) -> Unit) {
    val context = LocalContext.current
    // The isLoading check is what stops repeat submits, because enabled below ignores loading.
    // While a login is pending the button stays clickable but sends nothing.
    Button(
        onClick = { if (!loginState.isLoading) onAction(LoginAction.Login) },
        modifier = Modifier
            .width(500.dp)
            .defaultMinSize(minHeight = 44.dp)
            .withTestTag("LoginButton"),
        enabled = !loginState.username.isBlank() && !loginState.password.isBlank(),
        shape = RoundedCornerShape(6.dp)
    ) {
        // While loading, the spinner replaces the label inside the same button, so the button
        // keeps its 44 dp minimum height and does not collapse.
        if (loginState.isLoading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(30.dp)
                    .withTestTag("LoadingIndicator"),
                color = AppTheme.colors.onPrimary
            )
        } else {
            Text(
                text = context.getString(R.string.global_login),
                modifier = Modifier.withTestTag("LoginButton"),
                color = AppTheme.colors.onPrimary,
                style = AppTheme.typography.button
            )
        }
    }
}

@Composable
private fun LoginHeader(modifier: Modifier = Modifier) {
    // The logo is loaded as a vector resource and labelled with the literal description
    // "LogoHeader".
    Image(
        imageVector = ImageVector.vectorResource(id = R.drawable.login_logo_header),
        contentDescription = "LogoHeader",
        modifier = modifier
            .width(500.dp)
            .withTestTag("LogoHeader"),
        contentScale = ContentScale.FillWidth
    )
}

@Composable
private fun PasswordField(
    loginState: LoginState,
    onAction: (LoginAction) -> Unit
) {
    // rememberSaveable keeps the reveal choice across configuration changes and saved-state
    // restoration. It starts hidden and never reaches LoginState.
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current

    OutlinedTextField(
        value = loginState.password,
        onValueChange = { onAction(LoginAction.PasswordChanged(it)) },
        modifier = Modifier
            .width(500.dp)
            .withTestTag("PasswordField"),
        placeholder = { Text(text = "Password") },
        trailingIcon = {
            val image = when {
                passwordVisible -> Icons.Filled.Visibility
                else -> Icons.Filled.VisibilityOff
            }
            val description = when {
                passwordVisible -> "Hide password"
                else -> "Show password"
            }
            IconButton(onClick = { passwordVisible = !passwordVisible }) {
                Icon(imageVector = image, contentDescription = description)
            }
        },
        singleLine = true,
        visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation('\u25cf'),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        keyboardActions = KeyboardActions(onDone = {
            keyboardController?.hide()
            if (!loginState.isLoading) onAction.invoke(LoginAction.Login)
        }),
        shape = RoundedCornerShape(6.dp),
        colors = outlineColors()
    )
}

@Composable
private fun UsernameField(loginState: LoginState, onAction: (LoginAction) -> Unit) {
    // Each keystroke is sent as UsernameChanged, and the field shows whatever loginState.username
    // holds afterwards. With ImeAction.Next and no keyboardActions, Compose's default Next
    // handling moves focus to the next focusable element.
    OutlinedTextField(
        value = loginState.username,
        onValueChange = { onAction(LoginAction.UsernameChanged(it)) },
        modifier = Modifier
            .width(500.dp)
            .withTestTag("UsernameField"),
        textStyle = AppTheme.typography.body1,
        placeholder = { Text(text = "Username") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        shape = RoundedCornerShape(6.dp),
        colors = outlineColors()
    )
}

@Composable
private fun outlineColors() = TextFieldDefaults.outlinedTextFieldColors(
    textColor = AppTheme.colors.onSurface,
    backgroundColor = AppTheme.colors.onPrimary,
    unfocusedBorderColor = Color.Black.copy(alpha = 0.16f),
)
