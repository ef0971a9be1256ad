# FarcClient-Updater: wartet auf das Ende des Clients, entpackt das Update-ZIP
# ueber das Installationsverzeichnis, hinterlaesst update-success.marker und
# startet den Client neu. Bei einem Fehler wird die alte Exe gestartet.
param(
    [Parameter(Mandatory = $true)][string]$ExePath,
    [Parameter(Mandatory = $true)][string]$ZipPath,
    [Parameter(Mandatory = $true)][string]$InstallDir,
    [Parameter(Mandatory = $true)][string]$LogPath
)

function Write-Log([string]$Message) {
    Add-Content -Path $LogPath -Value ("{0:yyyy-MM-dd HH:mm:ss} {1}" -f (Get-Date), $Message)
}

try {
    Write-Log "Update gestartet: Exe=$ExePath Zip=$ZipPath InstallDir=$InstallDir"
    $name = [System.IO.Path]::GetFileNameWithoutExtension($ExePath)
    while (Get-Process | Where-Object { $_.Path -eq $ExePath }) {
        Write-Log "Warte auf Ende von $name"
        Start-Sleep -Seconds 1
    }
    Write-Log "Entpacke $ZipPath nach $InstallDir"
    Expand-Archive -Path $ZipPath -DestinationPath $InstallDir -Force
    Set-Content -Path (Join-Path $InstallDir "update-success.marker") -Value (Get-Date -Format o)
    Write-Log "Update fertig, starte $ExePath"
    Start-Process -FilePath $ExePath
} catch {
    Write-Log "Update fehlgeschlagen: $($_.Exception.Message)"
    Start-Process -FilePath $ExePath
    exit 1
}
