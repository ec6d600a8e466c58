/*
 * Holds four composable lambdas as plain values, so each can be handed to any slot taking a
 * @Composable () -> Unit; resources and theme values are resolved only when the lambda runs inside
 * composition.
 */
package app.searchrow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import com.velmeria.vault.station_manager.R

object SearchRowComposables {

    /**
     * Fixed at 25dp, unlike vectorLambda, which draws the same drawable at its intrinsic size with
     * the theme's primary tint.
     */
    val iconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(
                R.drawable.ic_delete),
            contentDescription = null,
            modifier = Modifier.size(25.dp)
        )
    }

    /**
     * The text comes from a string resource, so it follows the device locale.
     */
    val textLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.id_QA_testing_description),
            style = AppTheme.typography.body1
        )
    }

    val vectorLambda: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(
                R.drawable.ic_delete),
            contentDescription = null,
            modifier = Modifier.wrapContentSize(),
            tint = AppTheme.colors.primary
        )
    }

    val columnLambda: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Both fields get empty callbacks, so changing the value or tapping the flag changes
            // nothing; only the value differs, true here and false below.
            QaTestField(
                value = true,
                label = "QA Test",
                onValueChanged = {},
                onRightFlagClick = {}
            )
            // Puts a fixed 10dp gap between the two fields, since Arrangement.Top adds no spacing
            // of its own.
            Spacer(modifier = Modifier.height(10.dp))
            QaTestField(
                value = false,
                label = "QA Test",
                onValueChanged = {},
                onRightFlagClick = {}
            )
        }
    }

}
