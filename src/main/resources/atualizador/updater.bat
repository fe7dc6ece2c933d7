@echo off
rem Inicia o atualizador do DevBVBS: executa o updater.ps1 desta pasta com o PowerShell.
powershell -NoProfile -ExecutionPolicy Bypass -File "%~dp0updater.ps1" %*
